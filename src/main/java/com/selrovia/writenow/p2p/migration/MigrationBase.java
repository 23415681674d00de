/*
 * Empty abstract base class with no members or behavior of its own.
 */
package com.selrovia.writenow.p2p.migration;

public abstract class MigrationBase
{
}
