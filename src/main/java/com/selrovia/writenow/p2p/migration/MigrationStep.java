/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package com.selrovia.writenow.p2p.migration;

public abstract class MigrationStep {}
