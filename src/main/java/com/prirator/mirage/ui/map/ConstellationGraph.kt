/*
 * Builds deterministic layouts for friend markers on a map. A Prim minimum spanning tree links
 * nodes into constellation edges, and a clustering layout merges crowded friends into piles or
 * spreads small groups around their centroid. Inputs are sorted by id at each entry point, so the
 * same set gives the same result in any input order. Friends are grouped by single linkage within
 * clusterDistance, and stale friends attach to the nearest live pile. Every resulting disc then
 * goes through separateDiscs, which pushes it off fixed points, the user point and other discs.
 * formsSinglePileAtScale reruns the same layout on scaled coordinates.
 */
package com.prirator.mirage.ui.map

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

internal object ConstellationGraph {
    /**
     * Smallest cluster that becomes a pile; smaller clusters are spread out as individual avatars.
     */
    const val PILE_MIN_COUNT = 4
    /**
     * Link distance for clustering. It is squared before being compared with distanceSquared, so
     * no square roots are taken.
     */
    const val CLUSTER_DISTANCE_DP = 48.0

    /**
     * Prim's algorithm in O(n²) on squared distances, which rank the same as real distances. The
     * tree grows from the lowest id, and ties keep the lower index because the comparison is
     * strict. Fewer than two nodes yields no edges.
     */
    fun minimumSpanningTree(nodes: List<ConstellationNode>): List<ConstellationEdge> {
        if (nodes.size < 2) return emptyList()
        val sorted = nodes.sortedBy { it.id }
        val visited = BooleanArray(sorted.size)
        // minimumDistance[i] is the squared distance from node i to its nearest visited node, and
        // parent[i] is that node's index.
        val minimumDistance = DoubleArray(sorted.size) { Double.POSITIVE_INFINITY }
        val parent = IntArray(sorted.size) { -1 }
        visited[0] = true
        for (index in 1 until sorted.size) {
            minimumDistance[index] = distanceSquared(sorted[0].point, sorted[index].point)
            parent[index] = 0
        }
        // A tree on n nodes has n-1 edges, so lastIndex both sizes the list and counts the rounds.
        val edges = ArrayList<ConstellationEdge>(sorted.lastIndex)
        repeat(sorted.lastIndex) {
            var best = Double.POSITIVE_INFINITY
            var bestIndex = -1
            for (index in sorted.indices) {
                if (!visited[index] && minimumDistance[index] < best) {
                    best = minimumDistance[index]
                    bestIndex = index
                }
            }
            // Reached only when no unvisited node has a distance below infinity, for example with
            // non-finite coordinates; the edges found so far are returned.
            if (bestIndex < 0) return edges
            visited[bestIndex] = true
            val from = sorted[parent[bestIndex]]
            val to = sorted[bestIndex]
            // The phase comes from stablePhase, so it does not depend on which endpoint is listed
            // first.
            edges += ConstellationEdge(
                fromId = from.id,
                toId = to.id,
                from = from.point,
                to = to.point,
                shimmerPhase = stablePhase(from.id, to.id),
                fromIsStale = from.isStale,
                toIsStale = to.isStale,
            )
            // Relaxation step: any unvisited node that is closer to the new node than to its old
            // parent is re-parented to the new node.
            for (index in sorted.indices) {
                if (visited[index]) continue
                val distance = distanceSquared(sorted[bestIndex].point, sorted[index].point)
                if (distance < minimumDistance[index]) {
                    minimumDistance[index] = distance
                    parent[index] = bestIndex
                }
            }
        }
        return edges
    }

    /**
     * Live friends form clusters, and those of at least pileMinCount become piles. Stale friends
     * join a nearby live pile or are clustered among themselves. Small clusters are fanned out as
     * single avatars, and all discs are then separated.
     */
    fun layoutExactFriends(
        friends: List<ExactFriendPoint>,
        userPoint: MapPoint? = null,
        fixedPoints: List<MapPoint> = emptyList(),
        clusterDistance: Double = CLUSTER_DISTANCE_DP,
        avatarDiameter: Double = 40.0,
        pileDiameter: Double = 48.0,
        pileMinCount: Int = PILE_MIN_COUNT,
    ): FriendClusterLayout {
        if (friends.isEmpty()) return FriendClusterLayout(emptyMap(), emptyList())
        val sorted = friends.sortedBy { it.id }
        val threshold = clusterDistance * clusterDistance
        // Only live friends seed piles. A stale friend can join a live pile, but it cannot bridge
        // two live groups.
        val liveFriends = sorted.filterNot { it.isStale }
        val liveClusters = singleLinkageClusters(liveFriends, threshold)
        // Each pair holds the original cluster and a mutable copy. Distances and tie-breaks use
        // only the original, so attaching one stale friend never changes where the next stale
        // friend goes.
        val liveGroups = liveClusters.filter { it.size >= pileMinCount }.map { it to it.toMutableList() }
        val smallClusters = liveClusters.filter { it.size < pileMinCount }.toMutableList()
        val looseStale = ArrayList<ExactFriendPoint>()
        for (friend in sorted.filter { it.isStale }) {
            var nearest = -1
            var nearestDistance = Double.POSITIVE_INFINITY
            // The distance to a pile is the distance to its nearest live member. The closest pile
            // within the threshold wins, and an equal distance goes to the pile whose first
            // (lowest) id is smaller. With threshold 2304, a distance of 1600 to pile A and 900 to
            // pile B picks B.
            liveGroups.forEachIndexed { index, (members, _) ->
                val distance = members.minOf { distanceSquared(friend.point, it.point) }
                if (distance <= threshold &&
                    (
                        distance < nearestDistance ||
                            distance == nearestDistance &&
                                nearest >= 0 &&
                                members.first().id < liveGroups[nearest].first.first().id
                        )
                ) {
                    nearest = index
                    nearestDistance = distance
                }
            }
            // A stale friend that is too far from every live pile is clustered with other such
            // friends below.
            if (nearest >= 0) liveGroups[nearest].second.add(friend) else looseStale.add(friend)
        }
        // Members are sorted by id, so pile.first() is the lowest id.
        val piles = liveGroups.map { it.second.sortedBy { friend -> friend.id } }.toMutableList()
        // Stale-only clusters of pileMinCount or more become piles of their own; smaller ones are
        // laid out as single avatars.
        singleLinkageClusters(looseStale, threshold).forEach { cluster ->
            if (cluster.size >= pileMinCount) piles += cluster else smallClusters += cluster
        }

        val discs = ArrayList<MutableDisc>(sorted.size)
        // Each member of a small cluster gets its own avatar-sized disc, placed by
        // placeSmallCluster.
        smallClusters.forEach { cluster ->
            placeSmallCluster(
                members = cluster.map { friend -> friend.id to friend.point },
                avatarDiameter = avatarDiameter,
            ).forEach { (id, point) ->
                discs += MutableDisc(id, point, avatarDiameter, isPile = false)
            }
        }
        val pileIdByRepresentative = HashMap<String, List<String>>(piles.size)
        piles.forEach { pile ->
            val representativeId = "pile:${pile.first().id}"
            pileIdByRepresentative[representativeId] = pile.map { it.id }
            // A pile is centred on the mean of its live members; an all-stale pile uses all of its
            // members.
            val placementMembers = pile.filterNot { it.isStale }.ifEmpty { pile }
            discs += MutableDisc(
                id = representativeId,
                point = MapPoint(
                    placementMembers.sumOf { it.point.x } / placementMembers.size,
                    placementMembers.sumOf { it.point.y } / placementMembers.size,
                ),
                diameter = pileDiameter,
                isPile = true,
            )
        }

        // separateDiscs moves the discs in place and also re-sorts them by id.
        separateDiscs(discs, userPoint, fixedPoints, avatarDiameter)

        val singlePoints = HashMap<String, MapPoint>(discs.size)
        val piledIds = ArrayList<FriendPilePlacement>(pileIdByRepresentative.size)

        // getValue cannot miss, because every pile disc's id was put into pileIdByRepresentative
        // above.
        discs.forEach { disc ->
            if (disc.isPile) piledIds += FriendPilePlacement(disc.id, pileIdByRepresentative.getValue(disc.id), disc.point)
            else singlePoints[disc.id] = disc.point
        }
        return FriendClusterLayout(
            singlePoints = singlePoints,
            piles = piledIds.sortedBy { it.id },
        )
    }

    /**
     * Returns true only when, at this scale, every member falls into one pile and no avatar is
     * left single. The check runs without a user point or fixed points. For example, four friends
     * chained 100 apart, at scale 0.4, are 40 apart; that is within 48, so they form one pile.
     */
    fun formsSinglePileAtScale(
        mapSpaceMembers: List<ExactFriendPoint>,
        scale: Double,
        clusterDistance: Double = CLUSTER_DISTANCE_DP,
        pileMinCount: Int = PILE_MIN_COUNT,
    ): Boolean {
        // Fewer than pileMinCount members can never form a pile.
        if (mapSpaceMembers.size < pileMinCount) return false
        val scaled = mapSpaceMembers.map { friend ->
            ExactFriendPoint(friend.id, MapPoint(friend.point.x * scale, friend.point.y * scale), friend.isStale)
        }
        val layout = layoutExactFriends(
            friends = scaled,
            clusterDistance = clusterDistance,
            pileMinCount = pileMinCount,
        )
        return layout.singlePoints.isEmpty() &&
            layout.piles.size == 1 &&
            layout.piles.single().memberIds.size == scaled.size
    }

    /**
     * Uses the same linkage grouping but never forms piles. Each group is fanned around its
     * centroid, all discs are separated, and the result maps every input id to its final point.
     */
    fun fanOutPositions(
        rawPositions: List<Pair<String, MapPoint>>,
        userPoint: MapPoint? = null,
        clusterDistance: Double = CLUSTER_DISTANCE_DP,
        avatarDiameter: Double = 40.0,
        fixedPoints: List<MapPoint> = emptyList(),
    ): Map<String, MapPoint> {
        if (rawPositions.isEmpty()) return emptyMap()
        val sorted = rawPositions.sortedBy { it.first }
        val threshold = clusterDistance * clusterDistance
        val visited = BooleanArray(sorted.size)
        val discs = ArrayList<MutableDisc>(sorted.size)
        // Breadth-first flood over all pairs that collects every point transitively within
        // clusterDistance of the seed.
        sorted.indices.forEach { seed ->
            if (visited[seed]) return@forEach
            val queue = arrayListOf(seed)
            visited[seed] = true
            var cursor = 0
            while (cursor < queue.size) {
                val current = queue[cursor++]
                sorted.indices.forEach { candidate ->
                    if (!visited[candidate] &&
                        distanceSquared(sorted[current].second, sorted[candidate].second) <= threshold
                    ) {
                        visited[candidate] = true
                        queue += candidate
                    }
                }
            }
            // The group is re-sorted by id so that ring slots are assigned in a stable order.
            placeSmallCluster(queue.map(sorted::get).sortedBy { it.first }, avatarDiameter).forEach { (id, point) ->
                discs += MutableDisc(id, point, avatarDiameter, isPile = false)
            }
        }
        separateDiscs(discs, userPoint, fixedPoints, avatarDiameter)
        val result = HashMap<String, MapPoint>(discs.size)
        discs.forEach { result[it.id] = it.point }
        return result
    }

    /**
     * Breadth-first single-linkage grouping. With input sorted by id, clusters come out seeded by
     * their lowest remaining id, and each cluster is itself sorted by id.
     */
    private fun singleLinkageClusters(sorted: List<ExactFriendPoint>, thresholdSq: Double): List<List<ExactFriendPoint>> {
        if (sorted.isEmpty()) return emptyList()
        val visited = BooleanArray(sorted.size)
        val clusters = ArrayList<List<ExactFriendPoint>>()
        for (seed in sorted.indices) {
            if (visited[seed]) continue
            val queue = arrayListOf(seed)
            visited[seed] = true
            var cursor = 0
            while (cursor < queue.size) {
                val current = queue[cursor++]
                for (candidate in sorted.indices) {
                    if (visited[candidate]) continue
                    if (distanceSquared(sorted[current].point, sorted[candidate].point) <= thresholdSq) {
                        visited[candidate] = true
                        queue += candidate
                    }
                }
            }
            clusters += queue.map(sorted::get).sortedBy { it.id }
        }
        return clusters
    }

    /**
     * Only the centroid of the members is kept, not their individual points. Two members are
     * placed at the centroid plus or minus an offset; with an avatar of 40, the offset is max(30,
     * 30.4) = 30.4.
     */
    private fun placeSmallCluster(
        members: List<Pair<String, MapPoint>>,
        avatarDiameter: Double,
    ): List<Pair<String, MapPoint>> {
        if (members.size == 1) return members
        val centerX = members.sumOf { it.second.x } / members.size
        val centerY = members.sumOf { it.second.y } / members.size
        if (members.size == 2) {
            val offset = maxOf(30.0, avatarDiameter * 0.76)
            return listOf(
                members[0].first to MapPoint(centerX - offset, centerY),
                members[1].first to MapPoint(centerX + offset, centerY),
            )
        }
        // Sets the radius so that neighbours on the ring, whose chord is 2r·sin(π/n), lie
        // avatarDiameter + 18 apart. For n = 3 and d = 40 this gives 58/1.732 ≈ 33.5, which the
        // floor raises to 34.
        val radius = maxOf(
            34.0,
            (avatarDiameter + 18.0) / (2.0 * sin(Math.PI / members.size)),
        )
        return members.mapIndexed { index, member ->
            val angle = -PI / 2.0 + 2.0 * PI * index / members.size
            member.first to MapPoint(centerX + cos(angle) * radius, centerY + sin(angle) * radius)
        }
    }

    /**
     * Relaxes the positions for at most 12 rounds. Each round first pushes every disc off the
     * fixed points and the user point, then pushes overlapping pairs apart. It stops early after a
     * round that moves nothing.
     */
    private fun separateDiscs(
        discs: MutableList<MutableDisc>,
        userPoint: MapPoint?,
        fixedPoints: List<MapPoint>,
        referenceDiameter: Double,
    ) {
        if (discs.isEmpty()) return
        // Sorting by id makes the pair order and the fallback angles deterministic.
        discs.sortBy { it.id }
        repeat(12) {
            var changed = false
            discs.forEachIndexed { index, disc ->
                var point = disc.point
                // The clearance from a fixed point is half this disc plus half a reference avatar
                // plus 8. A pile of 48 with a reference of 40 needs 52.
                val occupied = (disc.diameter + referenceDiameter) * 0.5 + 8.0
                fixedPoints.forEach { fixed ->
                    val dx = point.x - fixed.x
                    val dy = point.y - fixed.y
                    val distance = hypot(dx, dy)
                    if (distance < occupied - 0.1) {
                        // When a disc nearly coincides with a point, the direction is undefined.
                        // An angle spread by the disc's index sends coinciding discs out in
                        // different directions.
                        val angle = if (distance > 0.5) {
                            atan2(dy, dx)
                        } else {
                            -PI / 2.0 + 2.0 * PI * index / discs.size.coerceAtLeast(1)
                        }
                        point = MapPoint(fixed.x + cos(angle) * occupied, fixed.y + sin(angle) * occupied)
                        changed = true
                    }
                }
                // The user point uses a smaller gap of 6, so an avatar of 40 needs 46.
                val disallowed = (disc.diameter + referenceDiameter) * 0.5 + 6.0
                if (userPoint != null) {
                    val dx = point.x - userPoint.x
                    val dy = point.y - userPoint.y
                    val distance = hypot(dx, dy)
                    if (distance < disallowed - 0.1) {
                        // A disc on top of the user point is moved out at 45°.
                        val angle = if (distance > 0.5) atan2(dy, dx) else PI / 4.0
                        point = MapPoint(userPoint.x + cos(angle) * disallowed, userPoint.y + sin(angle) * disallowed)
                        changed = true
                    }
                }
                disc.point = point
            }

            for (firstIndex in discs.indices) {
                for (secondIndex in firstIndex + 1 until discs.size) {
                    val first = discs[firstIndex]
                    val second = discs[secondIndex]
                    // Each disc moves half the shortfall in opposite directions, so the pair ends
                    // exactly minimumDistance apart. Two 40-wide avatars 30 apart need 48, so each
                    // moves 9.
                    val minimumDistance = (first.diameter + second.diameter) * 0.5 + 8.0
                    val dx = second.point.x - first.point.x
                    val dy = second.point.y - first.point.y
                    val distance = hypot(dx, dy)
                    // The 0.1 tolerance keeps floating-point residue from counting as overlap and
                    // setting changed again.
                    if (distance >= minimumDistance - 0.1) continue
                    // A coincident pair is split along the x axis.
                    val angle = if (distance > 0.5) atan2(dy, dx) else 0.0
                    val push = (minimumDistance - distance) * 0.5
                    val pushX = cos(angle) * push
                    val pushY = sin(angle) * push
                    first.point = MapPoint(first.point.x - pushX, first.point.y - pushY)
                    second.point = MapPoint(second.point.x + pushX, second.point.y + pushY)
                    changed = true
                }
            }
            // A pair push can move a disc back onto a fixed point; the next round checks it again.
            if (!changed) return
        }
    }

    private fun distanceSquared(a: MapPoint, b: MapPoint): Double {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return dx * dx + dy * dy
    }

    // 64-bit FNV-1a hash of the ordered id pair, reduced to a phase in [0, 1).
    internal fun stablePhase(a: String, b: String): Double {
        // Ordering the pair makes the phase symmetric in a and b.
        val key = if (a < b) "$a|$b" else "$b|$a"
        var hash = -0x340d631b7bdddcdbL
        key.encodeToByteArray().forEach { byte ->
            hash = hash xor (byte.toLong() and 0xff)
            hash *= 0x100000001b3L
        }
        // toULong reinterprets the signed bits, so the remainder is never negative. The phase
        // therefore takes one of 1000 steps of 0.001.
        return (hash.toULong() % 1000u).toDouble() / 1000.0
    }

    /**
     * The id is either a friend id or a pile representative id. The point is mutable so that
     * separateDiscs can move the disc in place.
     */
    private data class MutableDisc(
        val id: String,
        var point: MapPoint,
        val diameter: Double,
        val isPile: Boolean,
    )
}
