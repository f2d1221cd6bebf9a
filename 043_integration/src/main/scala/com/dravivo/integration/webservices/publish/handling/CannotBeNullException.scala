package com.dravivo.integration.webservices.publish.handling

/** A result value that is null where the element is neither optional nor nillable. */
class CannotBeNullException extends Exception
