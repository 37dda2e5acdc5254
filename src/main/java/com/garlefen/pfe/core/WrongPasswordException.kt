/*
 * Error type whose message covers both a wrong password and a corrupted file.
 */
package com.garlefen.pfe.core

class WrongPasswordException : PfeException("Wrong password or corrupted file")
