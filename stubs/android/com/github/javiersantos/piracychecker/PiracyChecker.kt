// Stand-in for a licence-check library that no reachable registry serves. The app only names the type
// (its licence checker is null), so nothing else is here, and nothing here can ever grant a licence.
package com.github.javiersantos.piracychecker

class PiracyChecker private constructor()
