/*
 * Keeps this node's share of a queue's lease tokens in line with the queue's parallelism split
 * across the cluster's nodes, and sets the dispatcher's thread target to match. Each balance call
 * counts the XASInstance records and computes a per-node quota. It then releases surplus tokens,
 * renews the leases of the tokens it keeps, and claims more from TokenStore when under quota. The
 * mutable tokens field is shared by balance and releaseAll, which are both synchronized on this
 * instance. A store save that returns None is handled as a token now owned elsewhere, not as an
 * error.
 */
package com.dravivo.modules.queue

import java.time.{Clock, Instant}

import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.modules.queue.TokenBalancer.FromNow
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.ContextUtil.RichContext

import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

private[queue] class TokenBalancer(
    core: InternalCore,
    tokenStore: TokenStore,
    logger: ILogNode,
    private var tokens: Seq[Token],
    dispatcher: TaskDispatcher,
    leaseTime: FiniteDuration,
    clock: Clock) {

  /**
   * Used only in log messages; claim reads core.getXASId again for the owner value it writes.
   */
  private val xasId = core.getXASId
  def balance(implicit context: IContext): Unit = synchronized {
    // This runs outside the try, so a failed count propagates to the caller instead of being
    // logged below.
    val nodeCount = core.retrieveXPathQueryAggregate(context, "COUNT(//System.XASInstance)")
    try {
      val parallelism = dispatcher.queue.configuration.parallelism
      // Rounding up means no capacity is lost, at the cost of overshooting: parallelism 5 on 2
      // nodes gives ceil(2.5) = 3 per node, 6 in total.
      val quota = math.ceil(parallelism.toDouble / nodeCount).toInt
      logger.debug(s"Balancing the tokens to '$quota =roundUp($parallelism/$nodeCount)' for ${dispatcher.queue}. $this")
      // Tokens are released only down to the quota or the number of threads still running, whichever is larger, so busy threads keep
      // their tokens. Example: 4 tokens, quota 2, 3 threads still busy gives 4 - 3 = 1 release
      // now; a later balance releases the rest.
      val delta = if (quota < tokens.size) decreaseThreads(quota) else 0
      val remainingTokens = if (delta > 0) decreaseTokens(delta) else tokens
      // A token whose renewal the store refuses is swapped for one freshly claimed token, or
      // dropped if none is available.
      val extendedTokens = remainingTokens.flatMap(extendToken)
      // tokens still holds the count from before this call, and delta is 0 in this case, so
      // nothing was released first.
      val newTokens = if (quota > tokens.size) increaseTokens(quota - tokens.size) else Nil
      // New tokens go in front, so a later decreaseTokens, which releases from the front, gives up
      // the newest tokens first.
      tokens = newTokens ++ extendedTokens
      // The thread target is capped by the tokens actually held, so a shortage of claimable tokens
      // also lowers the number of threads.
      dispatcher.setTargetParallelism(tokens.size min quota)
      logger.debug(s"Successfully balanced the tokens for ${dispatcher.queue}. $this")
    } catch {
      // tokens is reassigned only after all steps succeed, so a failure leaves the old list even
      // if some store writes already went through.
      case NonFatal(e) =>
        logger.error(s"Failed to balance tokens for ${dispatcher.queue}.", e)
    }
  }

  def releaseAll(context: IContext): Unit = synchronized {
    // A failing release throws and stops the loop before the list is cleared and the target is set
    // to zero.
    tokens.foreach(releaseToken(_)(context))
    tokens = IndexedSeq.empty[Token]
    dispatcher.setTargetParallelism(0)
    logger.debug(s"Successfully released all tokens for ${dispatcher.queue}. $this")
  }

  override def toString(): String = s"Current tokens: ${tokens.size} Target threads: ${dispatcher.targetParallelism} Actual threads: ${dispatcher.actualParallelism}."

  private def extendToken(token: Token)(implicit context: IContext): Option[Token] = {
    try {
      val validUntil = leaseTime.fromNow(clock)
      // None means the store no longer lets this node own the token.
      tokenStore.save(token.extendedUntil(validUntil)) match {
        case some @ Some(t) =>
          logger.debug(s"Successfully extended the token '$t'.")
          some
        case None =>
          logger.warn(s"Token '$token' is not owned by the node '$xasId' anymore. Replacing the token.")
          increaseTokens(1).headOption
      }
    } catch {
      case NonFatal(e) =>
        throw new DravivoRuntimeException(s"Failed to extend token '$token' because '${e.getMessage}'.", e)
    }
  }

  private def releaseToken(existingToken: Token)(implicit context: IContext): Unit = {
    try {
      // Whether it succeeds or is skipped, the caller drops the token from its list.
      val releasedToken = tokenStore.save(existingToken.withoutOwner())
      if (releasedToken.isDefined) logger.debug(s"Released $existingToken.")
      else logger.warn(s"Token '$existingToken' is not owned by the node '$xasId' anymore. Releasing will be skipped and the token will be removed.")
    } catch {
      case NonFatal(e) =>
        throw new DravivoRuntimeException(s"Failed to release the token '$existingToken'.", e)
    }
  }

  /**
   * Lowering the target first lets surplus threads stop once their work ends; the return value
   * counts tokens beyond both the target and the running threads.
   */
  private def decreaseThreads(targetSize: Int) = {
    dispatcher.setTargetParallelism(targetSize)
    if (logger.isDebugEnabled) {
      val diff = dispatcher.actualParallelism - targetSize
      if (diff > 0) logger.debug(s"Postponing the release of $diff threads for ${dispatcher.queue} because they're still busy.")
    }
    // Example: 5 tokens, target 2 and 4 running threads gives 5 - max(4, 2) = 1. The result is
    // zero or negative when running threads reach the token count, and balance then releases
    // nothing.
    tokens.size - (dispatcher.actualParallelism max targetSize)
  }

  private def decreaseTokens(amount: Int)(implicit context: IContext) = {
    val (tokensToRelease, tokensToKeep) = tokens.splitAt(amount)
    tokensToRelease.foreach(releaseToken)
    tokensToKeep
  }

  private def increaseTokens(amount: Int)(implicit context: IContext): Seq[Token] = {
    // Try catches any failure in the lookup or the claims, and it is rethrown wrapped once the
    // transaction block returns.
    val newTokens = context.withTransaction {
      Try {
        tokenStore.getAvailableByQueue(queueName, amount) match {
          case Nil =>
            logger.trace(s"No additional tokens available for $queueName.")
            Nil
          // Receiving more tokens than asked for counts as inconsistent, so none of them are
          // claimed.
          case receivedTokens if receivedTokens.size > amount =>
            logger.error(s"Expected to get maximum $amount records but received ${receivedTokens.size} (Received Tokens: $receivedTokens). Skipping to claim tokens!")
            Nil
          case fewerTokens if fewerTokens.size < amount =>
            logger.debug(s"Claimed $amount token for ${dispatcher.queue} but obtained only ${fewerTokens.size}.")
            claimTokens(fewerTokens)
          case availableTokens =>
            claimTokens(availableTokens)
        }
      }
    } match {
      case Failure(exception) => throw new DravivoRuntimeException(s"Tokens claiming is failed because of '${exception.getMessage}'", exception)
      case Success(tokens) => tokens
    }

    logger.trace(s"Tokens claiming successfully completed. New Tokens: ${newTokens.mkString("'", "', '", "'")}.")
    newTokens
  }

  private def claimTokens(availableTokens: Seq[Token])(implicit context: IContext): Seq[Token] = {
    val claimedTokens = availableTokens.flatMap(claim)
    logger.trace(s"Acquired '${claimedTokens.size}' tokens for $queueName: ${claimedTokens.mkString("'", "', '", "'")}.")
    claimedTokens
  }

  /**
   * Sets this node as owner with a fresh lease; a token refused by the store is left out of the
   * result.
   */
  private def claim(token: Token)(implicit context: IContext): Option[Token] = {
    val claimedToken = tokenStore.save(token.withOwner(core.getXASId, leaseTime.fromNow(clock)))
    if (claimedToken.isEmpty) logger.warn(s"Token is not owned by the node '$xasId' anymore. Skipped to claim the token '$token'.")
    claimedToken
  }

  private[queue] def ownedTokens = tokens

  private def queueName = dispatcher.queue.identity.name
}

private object TokenBalancer {

  /**
   * Starts with no tokens and a UTC clock, so the first balance claims up to the full quota.
   */
  def apply(core: InternalCore, dispatcher: TaskDispatcher, leaseTime: FiniteDuration): TokenBalancer = {
    implicit val clock: Clock = Clock.systemUTC()
    new TokenBalancer(
      core,
      new TokenStore(core),
      core.getLogger("TaskQueue"),
      IndexedSeq.empty[Token],
      dispatcher,
      leaseTime,
      clock
    )
  }

  /**
    * Usage: 10.seconds.fromNow(clock)
    */
  private[queue] implicit class FromNow(duration: FiniteDuration) {
    /**
     * Example: 10 seconds adds 10000 ms to the clock's current instant; toMillis drops any part of
     * the duration below a millisecond.
     */
    def fromNow(clock: Clock): Instant = Instant.now(clock).plusMillis(duration.toMillis)
  }

}
