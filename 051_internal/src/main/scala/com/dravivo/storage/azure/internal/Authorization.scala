package com.dravivo.storage.azure.internal

/** Credentials for an Azure storage account, as the part of a connection string that they give. */
sealed trait Authorization {
  def connectionStringFragment: String
}

case class UserAndKey(accountName: String, accountKey: String) extends Authorization {
  override def connectionStringFragment: String = s"AccountName=$accountName;AccountKey=$accountKey"
}

case class SharedAccessSignatureToken(token: String) extends Authorization {
  override def connectionStringFragment: String = s"SharedAccessSignature=$token"
}
