/*
 * Stand-in for the repository client library, which can't be had here: the marker interface that
 * module classes implement.
 */
package com.seldevia.fc.client;

public interface IDfModule
{
}
