/*
 * Declares no methods, so implementing it adds only a type tag.
 */
package com.solvitor.smartzone.util;

public interface Marker {
}
