package app.inventory;

// A* 网格节点（PathFinder 使用）
final class PathNode {
    PathNode parent;
    short x;
    short y;
    int status; // 0 新建, 1 在开放表, 2 已关闭
    int score;  // cost + 曼哈顿距离；起点为 Integer.MAX_VALUE
    int cost;

    PathNode(PathFinder owner, PathNode parent, short x, short y) {
        this.parent = parent;
        this.x = x;
        this.y = y;
    }
}
