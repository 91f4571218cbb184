/*
 * Builds the playing field from a bitmap. The image is turned into a map string, from which a
 * floor mesh and a wall mesh are made, plus a flat water plane, and all three are added to the
 * renderer. The wall and floor meshes then seed the path finder, the line-of-sight checker and the
 * respawn picker, which the getters expose to the tanks and the AI. chooseRandomBoard supplies
 * such a bitmap by picking one file at random from the assets' boards folder.
 */
package com.elravik.tanksector4.combined;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.R;
import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry3d.FlatGeometry;
import com.elravik.tanksector4.gl.geometry3d.MapGeometry;
import com.elravik.tanksector4.util.LineOfSight;
import com.elravik.tanksector4.util.PathFinder;
import com.elravik.tanksector4.util.RespawnLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class Board {

// private constants

	private static final String TAG = "Board";

// private variables

	private final MapGeometry floorGeometry;
	private final MapGeometry wallGeometry;
	private final PathFinder pathFinder;
	private final LineOfSight lineOfSight;
	private final RespawnLocation respawnLocation;

// public static functions

	public static Bitmap chooseRandomBoard(Context context) {
		String[] boards;
		try {
			boards = context.getAssets().list("boards");
		} catch (IOException e) {
			throw new RuntimeException();
		}
		// Every file in the folder is equally likely; an empty folder makes nextInt(0) throw
		// IllegalArgumentException.
		int rand = new Random().nextInt(boards.length);
		String board = "boards/" + boards[rand];
		LogX.log(TAG, "chooseRandomBoard: |b|=" + boards.length + " board='" + board + "'");
		// try-with-resources closes the asset stream once decoding finishes or fails.
		try (InputStream is = context.getAssets().open(board)) {
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

// public functions

	public Board(Context context, Renderer renderer, Bitmap bitmap) {

		// bitmap dimensions
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// convert bitmap into "map string"
		String floorLayout = MapGeometry.toMapString(bitmap);

		// ground
		floorGeometry = new MapGeometry(w, h, floorLayout, ' ')
			.setColor(context.getResources().getColor(R.color.floor))
			.setScaleZ(0.7f)
			.setZOffset(-1.0f);
		renderer.add3dGeometry(floorGeometry);

		// walls
		wallGeometry = new MapGeometry(w, h, floorLayout, 'x')
			.setColor(context.getResources().getColor(R.color.wall))
			.setZOffset(-0.7f);
		renderer.add3dGeometry(wallGeometry);

		// water
		FlatGeometry waterGeometry = new FlatGeometry(w, h)
			.setColor(context.getResources().getColor(R.color.water))
			.setScaleZ(0.55f)
			.setZOffset(-1.15f);
		// With z offsets of -1.15, -1.0 and -0.7, the water plane lies below the floor, which lies
		// below the walls.
		renderer.add3dGeometry(waterGeometry);

		// now that map loaded, setup other systems which depend on it
		pathFinder = new PathFinder(wallGeometry, floorGeometry);
		lineOfSight = new LineOfSight(wallGeometry);
		respawnLocation = new RespawnLocation(wallGeometry, floorGeometry);

	}

	public final LineOfSight getLineOfSight() {
		return lineOfSight;
	}

	public final PathFinder getPathFinder() {
		return pathFinder;
	}

	public final RespawnLocation getRespawnLocation() {
		return respawnLocation;
	}

	public final MapGeometry getWallGeometry() {
		return wallGeometry;
	}

	public final MapGeometry getFloorGeometry() {
		return floorGeometry;
	}

}
