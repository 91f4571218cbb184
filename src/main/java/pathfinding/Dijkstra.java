/*
 * Computes single-source shortest paths over a caller-built graph of Node and Edge objects.
 * shortestPath resets every node the iterator yields. It then runs computeDistances from the
 * source, which fills each node's distance and previous link. Finally it walks the previous links
 * from the target back to the source.
 */
package pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public final class Dijkstra {
	/**
	 * Ordering nodes by distance lets the PriorityQueue poll the closest unsettled node first.
	 */
	public static final class Node implements Comparable<Node> {
		public final Object data;
		public final List<Edge> edges;

		public double distance;
		public Node previous;

		public Node(Object data) {
			edges = new ArrayList<>();
			distance = Double.POSITIVE_INFINITY;
			previous = null;
			this.data = data;
		}

		@Override
		public final int compareTo(Node other) {
			return Double.compare(distance, other.distance);
		}

		private void reset() {
			distance = Double.POSITIVE_INFINITY;
			previous = null;
		}
	}

	public static final class Edge {
		public final Node target;
		public final double weight;

		public Edge(Node target, double weight) {
			this.target = target;
			this.weight = weight;
		}
	}

	private static void computeDistances(Node source) {
		source.distance = 0;
		PriorityQueue<Node> q = new PriorityQueue<Node>();
		q.add(source);

		while (!q.isEmpty()) {
			Node u = q.poll();

			for (int i = 0; i < u.edges.size(); i++) {
				Edge e = u.edges.get(i);

				Node v = e.target;
				double w = e.weight;
				double distance = u.distance + w;

				if (distance < v.distance) {
					// PriorityQueue does not reorder an element whose key changes, so v is removed
					// before its distance drops and re-added afterwards.
					q.remove(v);
					v.distance = distance;
					v.previous = u;
					q.add(v);
				}
			}
		}
	}

	public static List<Node> shortestPath(Iterator<Node> vertexIt, Node source, Node target, List<Node> path) {
		// Leftover distances and previous links from an earlier call would block relaxation, so
		// the iterator should yield every node reachable from the source.
		while (vertexIt.hasNext()) {
			vertexIt.next().reset();
		}
		computeDistances(source);

		path.clear();
		// If the target was never reached, its previous stays null and the path holds only the
		// target. Example: edges A-B 2, B-C 1 and A-C 5 give C a distance of 3 and the path A, B,
		// C.
		for (Node node = target; node != null; node = node.previous) {
			path.add(node);
		}
		Collections.reverse(path);
		return path;
	}
}
