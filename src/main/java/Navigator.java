/**
 * A wall segment that probes collide with. Stores the segment endpoints and
 * its unit normal (see {@link #setup}); {@link #tryAvoid} places a probe that
 * reached the wall onto it, and {@link #steer} bounces the probe's velocity
 * off the wall and pushes the probe clear of it.
 */
public final class Navigator {

    /** Segment endpoints. */
    private Point2 start = new Point2();
    private Point2 end = new Point2();

    /** Unit normal of the segment. */
    private Vector2 normal;

    /** Slope of the segment, or {@link Integer#MAX_VALUE} when it is vertical. */
    private int slope;

    /** Factor applied to the normal part of a bounced velocity. */
    private int normalFactor;

    /** Factor applied to the part of a bounced velocity along the segment. */
    private int alongFactor;

    /** Length of a bounced velocity. */
    private int speed;

    /** Margin around the segment's bounding box. */
    private static int probeRadius = MathUtil.toFixed(30);

    /** Distance from a segment end within which a probe still counts as touching. */
    private static int minPassGap = MathUtil.toFixed(2);

    /** Sets the segment and its bounce factors. */
    public final void setup(int x1, int y1, int x2, int y2, int normalFactor, int alongFactor, int speed, boolean flag) {

        this.start.x = x1; this.start.y = y1;
        this.end.x = x2;  this.end.y = y2;
        this.normalFactor = normalFactor;
        this.alongFactor = alongFactor;
        this.speed = speed;

        // The normal is the segment direction turned a quarter turn: for a rail of (4, 0), perp is
        // (0, 4), which normalizes to (0, 1).
        Vector2 rail = new Vector2(this.end, this.start);
        Vector2 perp;
        (perp = new Vector2()).x = -rail.y;
        perp.y = rail.x;
        this.normal = perp;
        this.normal = this.normal.normalized();

        Point2 origin = this.start;
        Point2 target = this.end;
        int originA = origin.x, originB = origin.y;
        int targetA = target.x, targetB = target.y;
        // A zero x span marks a vertical wall with MAX_VALUE so the division by zero is never
        // done; steer only checks for a slope of 0.
        this.slope = (targetA -= originA) == 0
                ? Integer.MAX_VALUE
                : MathUtil.divide(targetB - originB, targetA);
    }

    /** Moves a probe that touched or crossed the wall onto it; returns {@code true} if it did. */
    public final boolean tryAvoid(Probe probe) {

        // The cheap bounding-box test, widened by probeRadius, runs first. A probe whose velocity
        // has a positive dot with the normal is treated as moving away and is ignored.
        boolean outOfReach = probe.position.x + probeRadius < MathUtil.min(this.start.x, this.end.x)
            || probe.position.x - probeRadius > MathUtil.max(this.start.x, this.end.x)
            || probe.position.y + probeRadius < MathUtil.min(this.start.y, this.end.y)
            || probe.position.y - probeRadius > MathUtil.max(this.start.y, this.end.y)
            || Vector2.dot(probe.velocity, this.normal) > 0;

        if (outOfReach) {
            return false;
        }

        // Signed distance of the previous position from the wall.
        int origin = Vector2.dotComponents(this.start.x - probe.endPos.x, this.start.y - probe.endPos.y, this.normal.x, this.normal.y);
        int bounce = MathUtil.abs(origin);
        // A bump is needed when the previous position lay within the probe radius of the line, or
        // when the previous and current positions lie on opposite sides of the wall.
        boolean needsBump = bounce > 0 && bounce < probe.radius
            || MathUtil.isNonNegative(origin) != MathUtil.isNonNegative(Vector2.dotComponents(this.start.x - probe.position.x, this.start.y - probe.position.y, this.normal.x, this.normal.y));
        if (!needsBump) {
            return false;
        }

        // Step the probe toward the wall, at most nine steps.
        int penetration = Vector2.pointDistanceToLine(probe.position, this.start, this.normal);
        int threshold = probe.radius + MathUtil.one;
        int bumpX = probe.position.x, bumpY = probe.position.y;
        int _iter = 10;
        // The counter starts at 10 and is pre-decremented, so the probe advances by probe.velocity at
        // most nine times; it stops early once within radius + ONE of the line.
        while (penetration > threshold && --_iter > 0) {
            bumpX += probe.velocity.x;
            bumpY += probe.velocity.y;
            penetration = Vector2.distanceToLine(bumpX, bumpY, this.start.x, this.start.y, this.normal);
        }

        // Bump only when the point lies between the segment's ends or
        // within minPassGap of one of them.
        int perpX = -this.normal.y;
        int perpY =  this.normal.x;
        Vector2 perp = new Vector2(perpX, perpY);
        int dotStart = Vector2.dotComponents(this.start.x - bumpX, this.start.y - bumpY, perpX, perpY);
        int dotEnd   = Vector2.dotComponents(this.end.x   - bumpX, this.end.y   - bumpY, perpX, perpY);
        int startDistSq = MathUtil.abs(Vector2.distanceToLine(bumpX, bumpY, this.start.x, this.start.y, perp));
        int endDistSq   = MathUtil.abs(Vector2.distanceToLine(bumpX, bumpY, this.end.x,   this.end.y,   perp));

        // Matching signs of the two along-wall dots mean the point is beyond one end of the
        // segment; it still counts if it lies within minPassGap of either end.
        boolean applyBump = !(MathUtil.isNonNegative(dotStart) == MathUtil.isNonNegative(dotEnd)
            && startDistSq >= minPassGap
            && endDistSq >= minPassGap);
        if (!applyBump) {
            return false;
        }

        probe.contactPosition.x = bumpX;
        probe.contactPosition.y = bumpY;
        probe.position.x = bumpX;
        probe.position.y = bumpY;
        return true;
    }

    /** Bounces the probe's velocity off the wall and pushes the probe clear of it. */
    public final void steer(Probe probe) {

        // The velocity is negated first so that twice its normal part minus it yields the mirror
        // image of the incoming velocity.
        Vector2 vel = new Vector2(-probe.velocity.x, -probe.velocity.y);

        // Reflect the velocity about the wall normal.
        Vector2 tangent = new Vector2();
        int tangentComp = Vector2.dot(vel, this.normal);
        tangentComp = MathUtil.mul(MathUtil.two, tangentComp);
        tangent.x = MathUtil.mul(tangentComp, this.normal.x) - vel.x;
        tangent.y = MathUtil.mul(tangentComp, this.normal.y) - vel.y;

        // Direction along the wall that points the same way as the reflected velocity.
        int rx = this.start.x - this.end.x;
        int ry = this.start.y - this.end.y;
        Vector2 wallDir = new Vector2();
        // The along-wall axis is picked to point the same way as the reflected velocity, so
        // alongFactor scales motion forward, not backward.
        if (Vector2.dotComponents(rx, ry, tangent.x, tangent.y) > 0) {
            wallDir.x = rx;  wallDir.y = ry;
        } else {
            wallDir.x = -rx; wallDir.y = -ry;
        }

        // Split the reflected velocity into along-wall and normal parts.
        Vector2 perp = wallDir.normalized();
        int perpComp    = Vector2.dotComponents(perp.x, perp.y, tangent.x, tangent.y);
        int forwardComp = Vector2.dotComponents(this.normal.x, this.normal.y, tangent.x, tangent.y);

        // Add the normal part scaled by normalFactor.
        forwardComp = MathUtil.mul(forwardComp, this.normalFactor);
        tangent.x += MathUtil.mul(this.normal.x, forwardComp);
        tangent.y += MathUtil.mul(this.normal.y, forwardComp);

        // Add the along-wall part scaled by alongFactor.
        perpComp = MathUtil.mul(perpComp, this.alongFactor);
        tangent.x += MathUtil.mul(perp.x, perpComp);
        tangent.y += MathUtil.mul(perp.y, perpComp);

        // Scale to the bounce speed.
        Vector2.scaleTo(tangent, this.speed);
        probe.velocity.x = tangent.x;
        probe.velocity.y = tangent.y;

        // Push the probe off the wall; a horizontal wall sets y directly.
        int iter = 10;
        int dist = Vector2.pointDistanceToLine(probe.position, this.start, this.normal);
        // A slope of 0 means a horizontal wall, so y is set exactly one radius off the wall on the
        // side the normal points to. Other walls nudge the probe along the unit normal for at most
        // nine steps.
        if (this.slope == 0) {
            probe.position.y = this.start.y + (this.normal.y < 0 ? -probe.radius : probe.radius);
        } else {
            int target = probe.radius + MathUtil.one;
            while (dist <= target && --iter > 0) {
                probe.position.x += this.normal.x;
                probe.position.y += this.normal.y;
                dist = Vector2.pointDistanceToLine(probe.position, this.start, this.normal);
            }
        }
    }

}
