/* Stand-in for React Native's host (react-android): the application that owns the React host. */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
