package io.ellarix.sdk.config

/** The Ellarix environment an app reports to. */
public enum class Environment { Prod }
