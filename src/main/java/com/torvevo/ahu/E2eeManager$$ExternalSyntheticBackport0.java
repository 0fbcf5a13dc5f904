/*
 * An empty final class in this package; it declares no fields or methods.
 */
package com.torvevo.ahu;

public final class E2eeManager$$ExternalSyntheticBackport0 {}
