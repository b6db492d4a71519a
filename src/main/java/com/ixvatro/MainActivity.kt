/*
 * Hosts the React Native app; all behaviour comes from ReactActivity, and tests launch it.
 */
package com.ixvatro

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity()
