/*
 * Builds a 4-connected grid graph for shortest paths. A cell becomes a node when solidMap reports
 * no collision at its center and walkableMap reports one; nodes are keyed by y*width+x, and each
 * node gets a weight-1 edge to every neighbouring node. findPath runs Dijkstra between the cells
 * holding the two points and returns cell centers with the exact start and end points at the ends.
 * Path points come from a pool and go back to it on the next findPath call with the same list.
 */
package com.elravik.tanksector4.util;

import androidx.core.util.Pools;

import android.graphics.Point;
import android.graphics.PointF;

import pathfinding.Dijkstra;
import pathfinding.Dijkstra.Edge;
import pathfinding.Dijkstra.Node;

import com.elravik.tanksector4.gl.geometry3d.MapGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public final class PathFinder {
    private final int width;
    private final Map<Integer, Node> nodes = new TreeMap<>();
    private final Random random = new Random();
    private final List<Point> walkableCells = new ArrayList<>();
    private final List<Node> pathNodes = new ArrayList<>(); // reuse during pathfinding
    /**
     * Holds up to 500 released points for reuse.
     */
    private final Pools.Pool<PointF> pointPool = new Pools.SimplePool<>(500); // reuse during pathfinding

    public PathFinder(MapGeometry solidMap, MapGeometry walkableMap) {
        width = solidMap.getWidth();
        int height = solidMap.getHeight();

        // initialize nodes
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (solidMap.isCollision(x+0.5f, y+0.5f)) { continue; }
                if (!walkableMap.isCollision(x+0.5f, y+0.5f)) { continue; }
                int index = indexOf(x, y);
                Point point = new Point(x, y);
                Node node = new Node(point);
                nodes.put(index, node);
                walkableCells.add(point);
            }
        }

        // initialize node edges
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int index = indexOf(x, y);
                Node node = nodes.get(index);
                if (node == null) { continue; }

                // west
                if (x > 0) {
                    // The x > 0 and x < width-1 guards keep index-1 and index+1 from wrapping into
                    // the edge cell of the neighbouring row.
                    Node west = nodes.get(index-1);
                    if (west != null) {
                        node.edges.add(new Edge(west, 1d));
                    }
                }

                // east
                if (x < width-1) {
                    Node east = nodes.get(index+1);
                    if (east != null) {
                        node.edges.add(new Edge(east, 1d));
                    }
                }

                // north
                if (y > 0) {
                    Node north = nodes.get(index-width);
                    if (north != null) {
                        node.edges.add(new Edge(north, 1d));
                    }
                }

                // south
                if (y < height-1) {
                    Node south = nodes.get(index+width);
                    if (south != null) {
                        node.edges.add(new Edge(south, 1d));
                    }
                }
            }
        }
    }

    private PointF obtainPoint(float x, float y) {
        PointF point = pointPool.acquire();
        if (point == null) {
            point = new PointF();
        }
        point.set(x, y);
        return point;
    }

    /**
     * Truncates to a cell, e.g. with width 10, (3.7, 2.2) maps to 2*10+3 = 23.
     */
    private int indexOf(float x, float y) {
        int dx = (int) x;
        int dy = (int) y;
        return dy*width+dx;
    }

    public boolean isWalkable(float x, float y) {
        return nodes.containsKey(indexOf(x, y));
    }

    public List<PointF> findPath(float x1, float y1, float x2, float y2, List<PointF> path) {
        // return points to pool
        for (int i = 0; i < path.size(); i++) {
            pointPool.release(path.get(i));
        }
        path.clear();

        // null path
        Node node1 = nodes.get(indexOf(x1, y1));
        Node node2 = nodes.get(indexOf(x2, y2));
        // The list is already emptied when null is returned.
        if (node1 == null || node2 == null) { return null;}
        // The pathNodes field receives the node sequence and is reused by every call on this
        // PathFinder.
        List<Node> dijkstraPath = pathNodes;
        Dijkstra.shortestPath(nodes.values().iterator(), node1, node2, dijkstraPath);
        // An unreachable end leaves the target alone in the path, without the start.
        if (dijkstraPath == null || dijkstraPath.get(0) != node1) { return null; }
        // Start and end in the same cell give one node; duplicating it yields two points, start
        // then end.
        if (dijkstraPath.size() == 1) {
            dijkstraPath.add(dijkstraPath.get(0));
        }

        for (int i = 0; i < dijkstraPath.size(); i++) {
            Node node = dijkstraPath.get(i);
            Point data = (Point) node.data;
            path.add(obtainPoint(data.x+0.5f, data.y+0.5f));
        }

        // Replace the first and last cell centers with the exact requested points.
        path.get(0).set(x1, y1);
        path.get(path.size()-1).set(x2, y2);

        return path;
    }

    public PointF randomPoint(PointF point) {
        // Uniform over walkable cells; with none, nextInt(0) throws IllegalArgumentException.
        Point cell = walkableCells.get(random.nextInt(walkableCells.size()));
        point.set(cell.x+0.5f, cell.y+0.5f);
        return point;
    }

}
