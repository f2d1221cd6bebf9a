/*
 * Maps a token string to a TokenResolver.TokenType.
 */
package com.dravivo.basis.connectionbus

import com.dravivo.basis.connectionbus.TokenResolver.TokenType

trait TokenTypeResolver {
  def resolve(token: String): TokenType
}
