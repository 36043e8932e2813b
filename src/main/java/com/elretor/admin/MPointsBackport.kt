/*
 * Declares only an empty internal class with no members.
 */
package com.elretor.admin

internal class MPointsBackport
