package com.dorvitia.parlantia

/** A package file whose layout or authentication tag is wrong. Not an IOException, so Serving
 *  answers it apart from a missing file. */
class CorruptPackage(message: String) : Exception(message)
