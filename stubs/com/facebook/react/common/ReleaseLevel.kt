// Stand-in for React Native's ReleaseLevel: which set of feature-flag defaults a build runs with.
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
