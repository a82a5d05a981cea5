package com.belnovik.streaming.codec.vorbis.util;

public class VorbisMath{
	/**
	 * @param v number to test
	 *
	 * @return the minimum number of bits that can be used to represent the number {@code v}.
	 */
	public static int ilog(int v){
		int ret=0;
		while(v!=0){
			ret++;
			// Unsigned shift lets negative inputs terminate, giving 32; ilog(7)=3, ilog(0)=0.
			v>>>=1;
		}
		return ret;
	}

	/**
	 * @param v number to test
	 *
	 * @return {@code floor(log_2(v))}, or 0 if {@code v} is not greater than 1
	 */
	public static int ilog2(int v){
		int ret=0;
		// Negative inputs fail this test at once and return 0.
		while(v>1){
			ret++;
			v>>>=1;
		}
		return ret;
	}

	/**
	 * Computes the <em>icount()</em> value as described in the Vorbis specification.
	 *
	 * @param v number to count
	 *
	 * @return the number of bits of {@code v} that are set to 1
	 */
	public static int icount(int v){
		int ret=0;
		while(v!=0){
			ret+=v&1;
			v>>>=1;
		}
		return ret;
	}

	/**
	 * Rejects negatives and anything past 16 or 24 bits before taking the root.
	 */
	public static int lookupOneValues(int entries, int dimensions)throws IllegalArgumentException{
		if(dimensions<0)
			throw new IllegalArgumentException("Codebook dimensions must be positive.");
		if(entries<0)
			throw new IllegalArgumentException("Codebook entries must be positive.");
		if(dimensions>0xFFFF)
            throw new IllegalArgumentException("Codebook dimensions cannot exceed 65535.");
        if(entries>0xFFFFFF)
            throw new IllegalArgumentException("Codebook entries cannot exceed 16777215.");

		// Largest integer whose dimensions-th power fits entries: entries 81, dimensions 4 gives
		// 3.
		long res=Math.round(Math.floor(Math.pow(entries, 1.0/dimensions)));
		// The root of an exact power can come out just below the integer.
		if(Math.pow(res+1, dimensions)<=entries)
			res++;
		return (int)res;
	}
}
