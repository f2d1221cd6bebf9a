package com.dravivo.modules.email

/** The body of an email: plain text, HTML or both (null leaves a part out). */
class Message(plainBody: String, htmlBody: String) {
  def getPlainBody: String = plainBody

  def getHtmlBody: String = htmlBody
}
