/*
 * Activity type whose behaviour comes entirely from FBAppActivity; it adds nothing of its own.
 */
package org.fb.shadertoy4android;

public class Shadertoy4AndroidActivity extends FBAppActivity {
}
