package com.garlefen.pfe.cli

/** What the user asked to do with the files. */
enum class Command { ENCRYPT, DECRYPT }
