/*
 * Finds a shortest step path on a fixed-size tile grid with an A*-style search. A per-cell bitmap
 * holds passability in bit 0. markBlockedTiles fills it, and setBlocked and clearBlocked change
 * single cells. findPath resets the reusable per-cell nodes and expands them through the offsets
 * table, keeping the open list sorted by score with insertOpen and computeScore. The result is
 * left in path as short[]{x, y} steps from the first move after the start up to the target, and
 * each call replaces the previous result.
 */
package app.inventory;

import java.util.Vector;

public final class PathFinder {
    /**
     * Allocates the height-by-width blocked bitmap and one PathNode per cell, stored [row][col]
     * with x = col and y = row, so findPath only resets nodes instead of allocating them.
     */
    public PathFinder(GameWorld game, short startX, short startY, short endX, short endY, short[][] offsets, int width, int height) {
        this.targetX = 0;
        this.targetY = 0;
        this.game = game;
        this.offsets = offsets;
        this.blocked = new int[height][width];
        this.openList = new Vector(10);
        this.closedList = new Vector(10);
        this.path = new Vector();
        this.nodes = new PathNode[this.blocked.length][this.blocked[0].length];
        for (short row = 0; row < this.blocked.length; ++row) {
            for (short col = 0; col < this.blocked[0].length; ++col) {
                this.nodes[row][col] = new PathNode(this, null, col, row);
            }
        }
        this.current = new PathNode(this, null, (short) 0, (short) 0);
    }

    final void markBlockedTiles(int[][] tiles) {
        // Only interior cells are examined, so the outer ring of rows and columns keeps whatever
        // blocked bits it already had. Bits are ORed in, so a cell marked blocked earlier stays
        // blocked.
        for (int y = 1; y < tiles.length - 1; ++y) {
            for (int x = 1; x < tiles[0].length - 1; ++x) {
                int index;
                // empty tiles and tiles whose attribute has any low bit set are impassable
                if ((index = (tiles[y][x] >> this.game.tileConfig[1] & this.game.bitMasks[0]) << 1) < 2) {
                    this.blocked[y][x] |= 1;
                } else if ((this.game.tileAttrs[index - 1] & 0xF) != 0) {
                    this.blocked[y][x] |= 1;
                }
            }
        }
    }

    final void setBlocked(final int x, final int y) {
        this.blocked[y][x] |= 1;
    }

    final void clearBlocked(final int x, final int y) {
        // Clears only bit 0, leaving any other bits in the cell untouched.
        this.blocked[y][x] &= 0xFFFFFFFE;
    }

    final void findPath(final short startX, final short startY, final short endX, final short endY, final short[][] offsets) {
        // Results and lists from the previous call are discarded; the blocked bitmap is kept.
        this.path.removeAllElements();
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        this.targetX = endX;
        this.targetY = endY;
        this.offsets = offsets;
        for (short row = 0; row < this.blocked.length; ++row) {
            for (short col = 0; col < this.blocked[0].length; ++col) {
                final PathNode pathNode = this.nodes[row][col];
                pathNode.parent = null;
                pathNode.x = col;
                pathNode.y = row;
                pathNode.status = 0;
            }
        }
        (this.current = new PathNode(this, null, startX, startY)).score = Integer.MAX_VALUE;
        this.insertOpen(this.current);
        PathFinder pathFinder = this;
        while (true) {
            if (pathFinder.current.x == pathFinder.targetX && pathFinder.current.y == pathFinder.targetY) {
                if (pathFinder.current.status != 2) {
                    pathFinder.current.status = 2;
                    pathFinder.closedList.addElement(pathFinder.current);
                }
                break;
            }
            // Each offsets row is a {dx, dy} step, so the table decides the neighbourhood; a {0,
            // 0} row is skipped by the same-cell test.
            for (int i = 0; i < pathFinder.offsets.length; ++i) {
                final short neighborX = (short) (pathFinder.offsets[i][0] + pathFinder.current.x);
                final short neighborY = (short) (pathFinder.offsets[i][1] + pathFinder.current.y);
                final PathNode neighbor;
                // A neighbour is considered only if it is inside the grid, is not the current
                // cell, is not blocked in bit 0 and is not already closed (status 2).
                if (neighborX >= 0 && neighborX < pathFinder.blocked[0].length && neighborY >= 0 && neighborY < pathFinder.blocked.length && (neighborX != pathFinder.current.x || neighborY != pathFinder.current.y) && (pathFinder.blocked[neighborY][neighborX] & 0x1) != 0x1 && (neighbor = pathFinder.nodes[neighborY][neighborX]).status != 2) {
                    if (neighbor.status == 0) {
                        neighbor.status = 1;
                        neighbor.parent = pathFinder.current;
                        pathFinder.computeScore(neighbor);
                        pathFinder.insertOpen(neighbor);
                    } else {
                        // Already open: the current node is tried as parent and kept only if the
                        // score does not rise. On an equal or lower score the node is reinserted
                        // so the open list stays ordered.
                        final PathNode previousParent = neighbor.parent;
                        neighbor.parent = pathFinder.current;
                        final int previousScore = neighbor.score;
                        pathFinder.computeScore(neighbor);
                        if (neighbor.score > previousScore) {
                            neighbor.parent = previousParent;
                            pathFinder.computeScore(neighbor);
                        } else {
                            pathFinder.openList.removeElement(neighbor);
                            pathFinder.insertOpen(neighbor);
                        }
                    }
                }
            }
            // Removing the expanded node leaves the best remaining candidate at index 0. An empty
            // list means the reachable area is exhausted, and the search stops without closing
            // this node.
            pathFinder.openList.removeElement(pathFinder.current);
            if (pathFinder.openList.size() == 0) {
                break;
            }
            pathFinder.closedList.addElement(pathFinder.current);
            pathFinder.current.status = 2;
            PathNode current;
            if (pathFinder.openList.size() == 0) {
                current = null;
            }
            else {
                current = (PathNode) pathFinder.openList.elementAt(0);
            }
            pathFinder.current = current;
        }
        PathFinder pathFinder2 = this;
        // Reconstruction runs only when the target grid node was closed. It walks parent links
        // back, prepending each cell, and stops at the node with no parent, so the start cell is
        // not included.
        PathNode node = pathFinder2.nodes[pathFinder2.targetY][pathFinder2.targetX];
        if (pathFinder2.nodes[pathFinder2.targetY][pathFinder2.targetX].status == 2) {
            while (node.parent != null) {
                pathFinder2.path.insertElementAt(new short[] { node.x, node.y }, 0);
                node = node.parent;
            }
        }
    }

    /**
     * Keeps openList in ascending score order and marks the node open (status 1). A score <= the
     * first entry goes to the front; otherwise the node goes before the first entry whose score is
     * >= its own, e.g. inserting 5 into [3, 5, 8] lands at index 1.
     */
    private void insertOpen(final PathNode pathNode) {
        pathNode.status = 1;
        if (this.openList.size() == 0) {
            this.openList.addElement(pathNode);
            return;
        }
        if (pathNode.score <= ((PathNode) this.openList.elementAt(0)).score) {
            this.openList.insertElementAt(pathNode, 0);
            return;
        }
        int index = 1;
        while (index < this.openList.size() && ((PathNode) this.openList.elementAt(index)).score < pathNode.score) {
            ++index;
        }
        this.openList.insertElementAt(pathNode, index);
    }

    private void computeScore(final PathNode pathNode) {
        // The score is the parent's cost plus one step, plus the Manhattan distance to the target.
        // For node (2,3), target (5,1) and parent cost 4: cost 5, heuristic 5, score 10.
        final int heuristic = Math.abs(Math.abs(pathNode.x - this.targetX) + Math.abs(pathNode.y - this.targetY));
        pathNode.cost = pathNode.parent.cost + 1;
        pathNode.score = pathNode.cost + heuristic;
    }

    private short targetX;
    private short targetY;
    private GameWorld game;
    /**
     * Bit 0 set means impassable; indexed [y][x].
     */
    private int[][] blocked;
    Vector path;
    Vector openList;
    Vector closedList;
    private short offsets[][];
    private PathNode[][] nodes;
    private PathNode current;
}
