package com.flurry.android;

/**
 * Stand-in for Flurry's ad unit, which is not rebuilt: a is its id.
 */
final class w
{
    long a;
}
