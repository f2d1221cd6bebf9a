/*
 * Builds token resolvers: a value resolver from a context and timestamp, a type resolver from
 * neither.
 */
package com.dravivo.basis.connectionbus

import java.util.Date

import com.dravivo.systemwideinterfaces.core.IContext

trait TokenResolverCreator {
  def createTokenValueResolver(context: IContext, now: Date): TokenValueResolver
  def createTokenTypeResolver: TokenTypeResolver
}
