/*
 * Builds a Redis connection pool from runtime configuration and adds list-taking helpers to
 * RedisClient that split a list into the head-plus-varargs form the client expects, skipping the
 * call when the list is empty.
 */
package com.dravivo.basis.state.internal

import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.redis.serialization.{Format, Parse}
import com.redis.{RedisClient, RedisClientPool}

package object redis {
  /**
   * Always selects database 0, and Option turns a null secret into None.
   */
  def createRedisClientPool(config: MxRuntimeConfiguration): RedisClientPool =
    new RedisClientPool(
      host            = config.redisHost,
      port            = config.redisPort,
      database        = 0,
      secret          = Option(config.redisSecret),
      maxConnections  = config.redisMaxConnections)

  object RedisOps {
    implicit class RedisOperations(rc: RedisClient) {
      def mGet[A](ks: List[String])(implicit format: Format, parse: Parse[A]): List[A] = ks match {
        case Nil ⇒ Nil
        // Flatten drops keys with no value, so the result can be shorter than ks and no longer
        // line up with it by position.
        case _   ⇒ rc.mget(ks.head, ks.tail: _*).map(_.flatten).getOrElse(Nil)
      }

      def mSet[A](kvs: List[(String, A)]) = if (kvs.nonEmpty) rc.mset(kvs: _*)

      def mDel(ks: List[String]): Unit = if (ks.nonEmpty) rc.del(ks.head, ks.tail: _*)

      def msrem(k: String, members: List[String]): Unit =
        if (members.nonEmpty) rc.srem(k, members.head, members.tail: _*)

      def msadd(k: String, members: List[String]): Unit =
        if (members.nonEmpty) rc.sadd(k, members.head, members.tail: _*)
    }
  }
}
