/*
 * Stand-in for React Native's runtime, which this machine can't run: the Application that owns the
 * React host.
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost?
}
