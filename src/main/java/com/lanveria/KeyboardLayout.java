/*
 * Holds a keyboard's rows of weighted keys and maps a normalized touch point to a column and row
 * pair. addLayer either copies another layout's rows or appends that layout's first row as an
 * alternate bottom row, which selectLayer picks by name through currentRow. computeThresholds must
 * run after the rows are final and before locateKey, because locateKey reads the cumulative
 * boundaries it stores.
 */
package com.lanveria;

import java.util.Arrays;
import java.util.HashMap;

public class KeyboardLayout {
	public class Key {
		public String label;
		public String shiftedLabel;
		public String type;
		public float weight;
		public Key[] subKeys;
	}

	public class Row {
		public Key[] keys;
	}
	
	public class Thresholds {
		float[] values;
	}

	public Row[] rows;
	/**
	 * The number of visible row bands. Layer rows appended past rowCount-1 all share the last
	 * band.
	 */
	public int rowCount;
	/**
	 * Index into rows of the layer row currently shown in the last band.
	 */
	public int currentRow;
	
	float[] rowThresholds;
	Thresholds[] keyThresholds;
	
	private HashMap<String, Integer> layerIndices = new HashMap<String, Integer>();
	
	private boolean shifted;
	
	public void selectLayer(String layer) {
		// The layer name must already have been registered by addLayer with cycle set.
		currentRow = layerIndices.get(layer);
	}
	
	public void addLayer(KeyboardLayout target, String layer, boolean cycle) {
		if (cycle) {
			// appends the first row of the target as a switchable last row
			int n = rows.length;
			// Only the first cycled layer adds a band and becomes current; later layers are just
			// appended and registered.
			if (layerIndices.isEmpty()) {
				currentRow = n;
				rowCount++;
			}
			
			layerIndices.put(layer, n);
			rows = Arrays.copyOf(rows, n+1);
			rows[n] = target.rows[0];
		}
		else {
			// Replaces the rows with a copy of the target's array, so the Row objects are shared,
			// and resets rowCount. Registered layers are left as they are.
			rows = Arrays.copyOf(target.rows, target.rows.length);
			rowCount = rows.length;
		}
	}
	
	// cumulative, normalized row and key boundaries used for hit testing
	public void computeThresholds() {
		int N = rows.length;
		int n;
		float w;

		rowThresholds = new float[rowCount];
		keyThresholds = new Thresholds[N];

		// Example: rowCount 4 gives w 0.25 and boundaries 0.25, 0.5, 0.75, 1.0. Layer rows past
		// the bands get key boundaries but no row boundary.
		w = 1.0f/rowCount;
		for (int row=0; row<N; ++row) {
			if (row < rowCount) {
				rowThresholds[row] = (row+1) * w;
			}
			
			n = rows[row].keys.length;
			
			float l;
			float f = 0;
			float s;

			keyThresholds[row] = new Thresholds();
			keyThresholds[row].values = new float[n];
			
			s = 0;
			for (int k=0; k<n; ++k) {
				s += rows[row].keys[k].weight;
			}
			// Example: key weights 1, 2, 1 sum to 4, giving boundaries 0.25, 0.75 and 1.0.
			l = 1/s;

			s = 0;
			for (int k=0; k<n; ++k) {
				f = rows[row].keys[k].weight * l;
				s += f;
				keyThresholds[row].values[k] = s;
			}
			// Pinned to 1.0 so that float rounding cannot leave x = 1.0 unmatched.
			keyThresholds[row].values[n-1] = 1.0f;
		}
		
		rowThresholds[rowCount-1] = 1.0f;
	}

	public int[] locateKey(float x, float y) {
		// p[0] holds the column and p[1] the row. Each stays 0 when no boundary matches.
		int[] p = new int[2];
		
		int m = 0;
		for (int i=0; i<rowThresholds.length; ++i) {
			if (y <= rowThresholds[i]) {
				m = i;
				p[1] = i;
				break;
			}
		}

		// the last visible row maps to whichever layer row is currently selected
		if (m == rowThresholds.length-1) {
			m = currentRow;
			p[1] = currentRow;
		}
		
		int n = keyThresholds[m].values.length;
		for (int i=0; i<n; ++i) {
			if (x <= keyThresholds[m].values[i]) {
				p[0] = i;
				break;
			}
		}

		return p;
	}
	
	public void setShifted(boolean shifted) {
		this.shifted = shifted;
	}
	
	public boolean isShifted() {
		return shifted;
	}
}
