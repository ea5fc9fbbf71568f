/*
 * Stand-in for the Google Maps v1 add-on library: something a MapView holds over its map.
 */
package com.google.android.maps;

public abstract class Overlay {
}
