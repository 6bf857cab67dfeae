/*
 * Stand-in for React Native's runtime, which this machine can't run: marks a method JavaScript may
 * call.
 */
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)
