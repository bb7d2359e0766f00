/*
 * A static entry point for SLF4J loggers that Java code can call too.
 */
package com.renrilin.logging

import org.slf4j.Logger

/**
 * Hands logger creation on to SLF4J.
 */
object LoggerFactory {
    @JvmStatic
    fun getLogger(clazz: Class<*>): Logger = org.slf4j.LoggerFactory.getLogger(clazz)
}
