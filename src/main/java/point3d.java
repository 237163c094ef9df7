/**
 * A vertex: model coordinates (local), rotated coordinates (roto), the screen position (x2d, y2d)
 * and depth (z3d, smaller is nearer), texture coordinates and the vertex normal.
 */
public class point3d
{
    int localX,localY,localZ;
    int rotoX,rotoY,rotoZ;
    int x2d,y2d,z3d;
    int tx,ty;
    point3d normal;
    double length;

    point3d(int x,int y,int z)
    {
        localX=x;
        localY=y;
        localZ=z;
    }

    void setTexCords(int x,int y)
    {
        tx=x;
        ty=y;
    }

    /**
     * Length of the rotated vector (rotoX, rotoY, rotoZ).
     */
    void calcLength()
    {
        length=Math.sqrt(rotoX*rotoX+rotoY*rotoY+rotoZ*rotoZ);
    }
}
