package ixtetec;

import java.util.Random;

/**
 * A plain java.util.Random.
 */
public final class RandomSource extends Random {

}
