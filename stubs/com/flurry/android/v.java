package com.flurry.android;

/**
 * Stand-in for Flurry's shown offer, which is not rebuilt: c is its ad unit.
 */
final class v
{
    w c;
}
