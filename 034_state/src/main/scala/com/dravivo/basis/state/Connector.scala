/*
 * Tracks groups of connected elements immutably by mapping each element straight to its root, so
 * one group's members share a value; connect and clearConnections return new instances.
 */
package com.dravivo.basis.state

class Connector[A](val connections: Map[A, A] = Map.empty[A, A]) {
  def connect(a: A, b: A): Connector[A] = {

    // Moves every element whose root is givenRoot over to newRoot
    def reconnectToNewRoot(givenRoot: A, newRoot: A, connections: Map[A, A]) = {
      var connectionsWithNewRoot = connections
      for ((el, root) <- connections if root == givenRoot)
        connectionsWithNewRoot = connectionsWithNewRoot + (el -> newRoot)
      connectionsWithNewRoot
    }

    // A b with no entry becomes its own root, so roots stay keys; connecting 1 to 2 on an empty
    // map gives {2->2, 1->2}.
    val (connectionsWithB, rootB) = connections get b match {
      case Some(root) => (connections, root)
      case None => (connections + (b -> b), b)
    }

    val newConnections = connectionsWithB get a match {
      // a's whole group, a included, moves to b's root; then connect(2,3) gives {1->3, 2->3,
      // 3->3}.
      case Some(rootA) => reconnectToNewRoot(rootA, rootB, connectionsWithB)
      case None => connectionsWithB + (a -> rootB)
    }

    new Connector[A](newConnections)
  }

  def clearConnections(a: A): Connector[A] = {
    // Only a's entry is reset; other members keep their old root.
    new Connector[A](connections + (a -> a))
  }

  def setOfElementsConnectedToEachOther(set: Set[A]): Set[A] = {
    val groupedComponents = componentsGroupedByRoot
    // An element is kept only if its entire group lies inside the given set; elements with no
    // entry are dropped.
    set filter (ifComponentHasOnlyElementsOfGivenSet(_, set, groupedComponents))
  }

  private def ifComponentHasOnlyElementsOfGivenSet(element: A, set: Set[A], componentsGroupedByRoot: Map[A, Map[A, A]]): Boolean = {
    def isComponentSubsetOrEqualsGivenSet(component: Map[A, A]) =
      component.keySet.subsetOf(set) || component.keySet == set

    val componentOfElement =
      getRoot(element).flatMap(key => componentsGroupedByRoot.get(key))
    componentOfElement.exists(component => isComponentSubsetOrEqualsGivenSet(component))
  }

  private def getRoot(element: A): Option[A] = connections.get(element)

  private[state] def componentsGroupedByRoot: Map[A, Map[A, A]] = {
    connections.groupBy(_._2)
  }

}
