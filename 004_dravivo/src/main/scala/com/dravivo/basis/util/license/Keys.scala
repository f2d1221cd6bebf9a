/*
 * Stores three ASCII-armored OpenPGP public key blocks as string constants: the main key and two
 * test keys. The object has no parsing or verification logic of its own. Each block is a
 * triple-quoted literal whose lines start with a margin bar. stripMargin removes the indentation
 * and the bar, so every armor line begins at column zero, as armor readers expect. The keys are
 * independent values, and nothing here ties one to another or chooses between them.
 */
package com.dravivo.basis.util.license

/**
 * The values are set once, when the object is first accessed, as with any Scala object, and they
 * are immutable strings, so every reader sees the same text.
 */
object Keys {
  /**
   * The armor header line comes first. The bar-only line after it becomes the empty line that
   * separates the armor headers from the base64 body; without it the body would be read as a
   * header. The line starting with '=' is the armor CRC-24 checksum of the body, so changing any
   * body character without recomputing it makes the block fail to load.
   */
  val PublicKey: String =
    """-----BEGIN PGP PUBLIC KEY BLOCK-----
      |Version: GnuPG v1.4.9 (GNU/Linux)
      |
      |mQINBE4LEIQBEAC6TWi+/ZMUhJhiEiqG01ye2ku+zjHSHKUiy/BJk4I8gP33sQS2
      |sGTzpwwBnBSbf8EYPsBu9/YkMcGdMus5wTVGZ5oXpcz0rl2sH6UcnCQlfKu7lTbK
      |tqTId9zgG30h8cYBPhJYGsz7B7Sz8a6YRWDg106zgRmgxVOiBJ+6VuDUTNrZnQbU
      |D5ym6yyUtMK5ABTwWKR4IbPwIsEo5/vAI+fOczTAyP/tcniKMxObYU80qEkkWnxj
      |M5EDBfs4eahKIWrytaTh6/glN+KueRXayBM8ho3p7P9FgIQWxcbBfYTcnty2s8g7
      |42Ok80BBE1sHxww1WIllnvsmLLiqbWUyS8rDbj45j/JAseHNFFcrSkX3X9DBVNLK
      |BQtHIlWkMEK3jy/w67F2kjURLd5RcTZVQR4/JvBQe4TZpD2OuQcHDuIuVBXrKX1J
      |itkzCZc7Cmyb005xHz+fYCd5fiFMGL0+e5hhYrEBLTt9kQvzGVfYU1IeOEPZB7BR
      |qNZju9b1FIkvWlddCvtBHrAwc1/zhGDRnazUAgoeMtJYnM4Jg3kPQRA9gGNiguRe
      |2tMrRzyjg6V4wxiZzL4n0Rtzlu/UBDJVsWM53Yea0qGQhXnz6rxW6/uYKWPrWl4d
      |VYPSoXWmUu8BLcP57PXcl64rBq0U2iDrq29MJeduHZ/tO+WqVQAkAr7LTQARAQAB
      |tDFNZW5kaXggTGljZW5zZSBTaWduaW5nIEtleSA8bGljZW5zaW5nQG1lbmRpeC5j
      |b20+iQI2BBMBAgAgBQJOCxCEAhsDBgsJCAcDAgQVAggDBBYCAwECHgECF4AACgkQ
      |mOHMw57A1GUs/w//ZpPNC/GIHHquLYwR3PG7A9mcRxfmqr6pH+D1xBwiqStTI+O7
      |myJJnQFdGGZ2psYGwZARNEbSRBRasRIvihgF3nM62On0d++AzZfkvQ5ZAnlLgUd+
      |BuXyYQgQzBqrVs3WEdf0r7Uo8CHnn/Lasetp8qovS/lT2WjupQdXH1MPsHju3LPY
      |gsEHXgDtumtsaAcMsUK8LSOn5pB0Ctgyy8yDAuUNItH6nZru5/GIK+Ax0eMoBaMH
      |3OKSo72u9Ktn1Vp4SGVxmK2mjY7Alt/O5JFGJYMzetH6KGAApXwVfZDwHcKGH/YW
      |sgymlGLS21twO849ilP4NSgPe5BFaYlqepCS+yFaHVqAdsAPnwV9VH8WW5lNdNCe
      |H52qNnxsDACUh4x3LU7NmfD1axogdJzdJq4d/7tWeh6zYhShBFXRk2tGrIycXbWj
      |ZunVjeBhFdRLmmMmQGwmW3PodTVNiuWFPwf4PA3yy082fKODjrerVHOUZExlfR4I
      |B9ShIT/G7ItPBkEh10JE79pwRuNJSJozhbUVgu9dyRKyA/M2XozhekiAMGNMI3FV
      |WUAK6VLLNgx6h53sxsBfUE7pA8+A4am3w5yO/oEUx7haEtkiMcJtZyYLvLudUQoL
      |A6sC4RHCItU39H2PVQsCFKz+NtMfRFpn1TXgKJZ71TSVWpLFFPhX7dsk7eM=
      |=zGjD
      |-----END PGP PUBLIC KEY BLOCK-----
      |""".stripMargin

  /**
   * This block has no Version header, so the empty line right after the BEGIN marker is what
   * closes the empty header section. To replace this key, paste a whole new armored export, with
   * its body and checksum together, rather than editing single lines.
   */
  val TestPublicKey: String =
    """-----BEGIN PGP PUBLIC KEY BLOCK-----
      |
      |mQINBFlweR8BEADfKDzy9xDFnJ7aBS8/WDMTjRV55Lcbhge4nEZD51IYdaS11Aal
      |mL8XE1ax9CKvooaL1hYtOGPyWt0F2DXgJz+Z/L9VTBOYkfrybrChdOyPgaq8pFtD
      |xbfzBHPVJpabT5bqI/SQtHUzp7ANzH42vmorFOMVnRyFEb43FWALRegkp9OqBArF
      |Whn7KclzKSIKKBMl/v7ZXpQCd2ckBVyDjIghq2+heIMdYnfkb9rgkyJgPmSjoRta
      |eRvmZoCCBeMrVT6H7kS0IaxWmwxzdp20RwRb2vlTN7QlmspzF8nMbmQSZ8+7Tyz9
      |ahxc3d0R9VaJ4h6Ivq3NtmYQWDsTEUnGb35brTJxAAwdy7E8NCOCB7N4SJpkvw03
      |idm7hikopP8subvC9Ijn7SwoaiL5Px/+g2RFpSxZXIbj8jmvbdqk1GR0x8QPfRaA
      |C9wYwAV2UykXY0K60tF2mc9HtAHuBdwWmaOFh/t5yvDwdMlxB7W7atb3MI+/Hdnq
      |gguBwRiIivv7pMyOVXBBkCwhg9/s+lOAxZs/pT+Ad39mxnorD64uyKdvx299jmQ3
      |ixmhlyvD/eb+5w3MvPsiVribxtWKQzIkmlAcz++ewPHnexaYCIpW80f2h50mXlIX
      |PdrIxkFM3ZhbQqYOO25qNO3egCGW83AXu6CPZlhaMK3MzXzfG8nw4DHrfwARAQAB
      |tCtNZW5kaXhMaWNlbnNlU2VydmljZSA8bGljZW5zaW5nQG1lbmRpeC5jb20+iQI3
      |BBMBCgAhBQJZcHkfAhsDBQsJCAcDBRUKCQgLBRYCAwEAAh4BAheAAAoJELK6+zp8
      |X/Z1g+UQAM4v/j/SgdEXLzwwR04CLjkV/o8ImHLN882zaBWtKCrHH1nnrDPi+L5/
      |OuTYaJP5ULVdkZH7mJrl4tkN27RiHvafETD3t12JW3RBvGr1m/s+G0UfrD6CiOJI
      |c6X6qamq2OKNyotOsRInRTZhZ4gzpPpQ9sP5UcrqXNvOhxdDxWwYxgc4V2MxUhFj
      |RUXmzbxln1+ReTVWKC9YlOx2K4b8Aqs2HnUUaQgQgwjVeM28hniBJluSYKPIMlPa
      |2MpJXuuMK4D7A3nYm9NgM18aHeRFlJy1rj3YLkcBlTGE53rsAO8twc2EmI2Hzpq7
      |5AmFVLWiN2ZU2r14mpS/9plc1PLzlgAFxmUQ7HEklCg7M7BLRPv657I7IOLn2wqc
      |8xIZx30D1RT+yp3RizK/H9FLF2V4Z2IgFJ5rfzyMzYvAoT2AsB4BKHWADMNsxmZR
      |0rW5oapXoBiH/PmxN3fNooRxu2OgjSSa/6IGNDr57biv6QjjANzBcwdsvJ+e55dV
      |+maZIBhJZwoClvb3y0co6oZSzPhzPTLnGHnxMW4U8N9XGs3NOZlc+AkhK9rhnHJw
      |sdcusVmCnzX63hW9ZoLq0OLH+IOawLuzuqQbVamUH92leLQlkEEkAHsfsfPdDjNQ
      |du5CsN02kQDa+lNgMR0Uz5IE/mmwqBC2L76F9eSW9843Fif4AFfO
      |=nORv
      |-----END PGP PUBLIC KEY BLOCK-----
      """.stripMargin

  /**
   * This block is laid out like PublicKey, with a Version header before the empty separator line.
   * Its body ends on a short final line whose '==' is base64 padding. Armor bodies need not fill
   * their last line, so that length is expected.
   */
  val LegacyTestPublicKey: String =
    """-----BEGIN PGP PUBLIC KEY BLOCK-----
      |Version: GnuPG v1.4.9 (GNU/Linux)
      |
      |mQINBE5XjFkBEADi3LiB4VMRjXPXnB3mSkCEbvHt4szxwzx/SA+G/oqxTlypPz8j
      |/oad0sAJ9bksS9f2Z3L+NHeC/EahmA9YOoD4kQzEwaUbkwErx8F2SuKk0mSIO2Vi
      |Lik/7JD+QF673tyVr6mXONnt1enALLeGih5lbkd2TRuvXkQHRsQNpZqYk6CxPnan
      |gipqZUoqlgI7+wmPVLEICxOIalxURp1sN6gLjAbhEC/4nviZMdbfo1aRjoMYjuzp
      |HzK7N07UVhLu53nB5BseutwTtbP3Hfaw7HpccPBD3d9QcVj1djxcITJAxPSxgXLF
      |zl767m8UrdoAOI+6Sctl9q5p61N43YfeexJYj0eKFl5+nkL5Z/LaBhGsWnF5ppi7
      |ZCZtjzxK/SM5MkkFk0BGpQR5ZOBBPyckZLVjD8wIpw3zHYkc8Lk5bcDMU9VqmdPc
      |fveYbGtlbSpFXUGGsAvW9xJrzpgtYgdpQyLf9kJ71sTX7k0BanMxyeX3BNh7szI6
      |JUkbWs7xvPfrVjNx3PZ5/IlWdfqL/Me7wxpH3qaqjnXgYARkZ7v2b8MKvPnKwTs5
      |ya8UQ5JWOwUSJocFKKf30dx/7VP+ThDkl9xJqOpndcTaO2sW5KnUvyaVsXNf69qU
      |jIgL9/UoU3T0ADVv6qGf+m1AAH49sW6KfwRijrgKikoOLWD6AVNx27/BpwARAQAB
      |tDZNZW5kaXggVEVTVCBMaWNlbnNlIFNpZ25pbmcgS2V5IDxsaWNlbnNpbmdAbWVu
      |ZGl4LmNvbT6JAjYEEwECACAFAk5XjFkCGwMGCwkIBwMCBBUCCAMEFgIDAQIeAQIX
      |gAAKCRC5jXJtkuJ/uTn5D/90KLHrHGmZu+mbvmoIl5R6Z5paZcv/03zLyJ9QvCYh
      |+Ijtheew5gV2HwwnlCyLl5JphsgUvyItqK9n+i+La8IwlmxmKV7PBryRitOF2QwL
      |0uPc5qA63hAhLtQ0/+ID38ElaEHWijorNCOY56bkoESmTfXplBjOKtotRUuOdFUy
      |/BsfqZo0WlTpuGrYrA0OdAjzFDKjIAfYDCVrePUPGnE8q9wsY6RmxFBEX1LP15x0
      |gkpl6l1K9vpLpypDy/Nf/JDFfqTY31snwnjsX6nF8d5McG/pZaC09J44uh3DIhkz
      |PM+nZNC6oFyBo9OrfoKh6Ol2RNspUi7SfFBThuvHV76rUYEhpB4D3d5A7yKMqQqm
      |3Cc4QE91di8nnaNyrexLjTGA7uNZbAMq70pK5VuDtyxnEV3GeiwrPp5L/nlVgvBA
      |P3T5on5xNm1Bl84xZ0xXm+0iFMyZADEegkOevIpPQtW6f8O179f1/HSQEacYtoIW
      |xvUqN3wdSxkmQOJyG2duaOjVQ1636WRyxeY3qpUJ5JM1MG0M14488jPlGo/NUfdN
      |oOWtcDoDisJF8sUsSUNyzGSI1J7ZlCh7r3oIkc7Lib9MTsKq99ZRp/j5a2cKM9Yn
      |w8KijutoN4m7DIk7MVFscHG46iKRwgolP2xxXM6IlPNUZBTBxWveOGKXPXksnJQ3
      |ag==
      |=YrVw
      |-----END PGP PUBLIC KEY BLOCK-----
      |""".stripMargin
}
