package com.dravivo.modules.queue

import java.time.Clock

import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.ContextUtil.RichContext

import scala.util.{Failure, Success, Try}

class TokenSynchronizer(core: InternalCore,
                        tokenStore: TokenStore,
                        logger: ILogNode) {
  /**
   * Creates or deletes the cluster wide concurrency tokens per queue depending on parallelism configuration.
   * Does not distinguish between different runtimes.
   */
  def syncWithModel(queues: Iterable[TaskQueue]): Unit = {
    logger.debug("Synchronizing TaskQueue cluster wide limit (CWL) tokens...")
    // Only cluster-wide queues keep tokens. The tokens of every other queue are removed below.
    val cwlQueues = queues.filter(_.configuration.clusterWide)
    implicit val context: IContext = core.createSystemContext()
    // Reads, creates and deletes share one transaction, and any failure is rethrown as a
    // RuntimeException.
    context.withTransaction {
      Try {
        val tokens = tokenStore.getAll().groupBy(_.queueName)
        cwlQueues.foreach { queue =>
          // Example: with 2 tokens and parallelism 5 the difference is -3, so 3 are created. With
          // 7 tokens the first 2 are deleted.
          val qTokens = tokens.getOrElse(queue.identity.name, Nil)
          qTokens.length - queue.configuration.parallelism match {
            //the amount of tokens matches the parallelism
            case 0 => ()
            //there are too many tokens, delete the surplus
            case more if more > 0 => deleteTokens(queue.identity.name, qTokens.take(more))
            //there are not enough tokens, create the lacking amount
            case less => createTokens(queue.identity.name, -less)
          }
        }
        //delete all the tokens for the queues which are not registered as CWL
        (tokens.keySet removedAll cwlQueues.map(_.identity.name)).foreach { qName =>
          deleteTokens(qName, tokens(qName))
        }
      }
    } match {
      case Success(_) =>
        logger.debug(s"TaskQueue cluster wide limit (CWL) tokens successfully synchronized " +
          s"in the node '${Try(core.getXASId).getOrElse("UNKNOWN")}'")
      case Failure(ex) =>
        throw new RuntimeException("Task queue concurrency tokens synchronization failed", ex)
    }
  }

  private def deleteTokens(queueName: String, tokens: Seq[Token])(implicit context: IContext): Unit = {
    // The result of deleteAll is ignored, so the logged count is the requested number, not the
    // confirmed one.
    tokenStore.deleteAll(tokens)
    logger.debug(s"'${tokens.size}' amount of tokens have been deleted for the queue $queueName.")
  }

  private def createTokens(queueName: String, amount: Int)(implicit context: IContext): Unit = {
    (1 to amount).foreach(_ => tokenStore.createNew(queueName))
    logger.debug(s"'$amount' amount of tokens have been created for the queue $queueName.")
  }

}

object TokenSynchronizer {
  implicit private val clock: Clock = Clock.systemUTC()

  def apply(core: InternalCore): TokenSynchronizer =
    new TokenSynchronizer(core, new TokenStore(core), core.getLogger("TaskQueue"))
}
