/**
 * An object of vertices and triangles, placed at (posX, posY, posZ) in front of the viewer. It
 * keeps its own rotation angles from call to call of localRotate.
 */
public class obj3d
{
    point3d point[];
    polygon poly[];
    int numPoints,numPolys;
    int posX,posY,posZ;
    int angleX,angleY,angleZ;

    obj3d(int x,int y,int z,int maxPoints,int maxPolys)
    {
        posX=x;
        posY=y;
        posZ=z;
        point=new point3d[maxPoints];
        poly=new polygon[maxPolys];
    }

    void addLocalPoint(int x,int y,int z)
    {
        point[numPoints++]=new point3d(x,y,z);
    }

    void addLocalPoly(int a,int b,int c,int R,int G,int B)
    {
        poly[numPolys++]=new polygon(point[a],point[b],point[c],R,G,B);
    }

    /**
     * Gives every vertex the sum of the normals (length 256) of the triangles that share it,
     * scaled to length 256.
     */
    void setGNormals()
    {
        for(int p=0;p<numPoints;p++)point[p].normal=new point3d(0,0,0);
        for(int i=0;i<numPolys;i++)
        {
            point3d a=poly[i].p1,b=poly[i].p2,c=poly[i].p3;
            double ux=b.localX-a.localX,uy=b.localY-a.localY,uz=b.localZ-a.localZ;
            double vx=c.localX-a.localX,vy=c.localY-a.localY,vz=c.localZ-a.localZ;
            double nx=uy*vz-uz*vy,ny=uz*vx-ux*vz,nz=ux*vy-uy*vx;
            double len=Math.sqrt(nx*nx+ny*ny+nz*nz);
            for(point3d v:new point3d[]{a,b,c})
            {
                v.normal.localX+=(int)Math.round(nx*256/len);
                v.normal.localY+=(int)Math.round(ny*256/len);
                v.normal.localZ+=(int)Math.round(nz*256/len);
            }
        }
        for(int p=0;p<numPoints;p++)
        {
            point3d n=point[p].normal;
            double len=Math.sqrt(n.localX*n.localX+n.localY*n.localY+n.localZ*n.localZ);
            n.localX=(int)Math.round(n.localX*256/len);
            n.localY=(int)Math.round(n.localY*256/len);
            n.localZ=(int)Math.round(n.localZ*256/len);
        }
    }

    /**
     * Adds the angles (degrees) to the object's rotation, rotates every vertex and its normal
     * about the object's centre into roto, and projects the vertex onto the 200x200 buffer: a
     * focal length of 1024 shows the local -100..100 at depth 1024 across the whole buffer.
     */
    void localRotate(int ax,int ay,int az,SinCos sincos)
    {
        angleX=(angleX+ax)%360;
        angleY=(angleY+ay)%360;
        angleZ=(angleZ+az)%360;
        for(int i=0;i<numPoints;i++)
        {
            point3d p=point[i];
            rotate(p,sincos);
            rotate(p.normal,sincos);
            p.z3d=p.rotoZ+posZ;
            p.x2d=100+(p.rotoX+posX)*1024/p.z3d;
            p.y2d=100+(p.rotoY+posY)*1024/p.z3d;
        }
    }

    /**
     * Rotates the local coordinates about x, then y, then z into roto.
     */
    void rotate(point3d p,SinCos sincos)
    {
        double sx=sincos.sin[angleX],cx=sincos.cos[angleX];
        double sy=sincos.sin[angleY],cy=sincos.cos[angleY];
        double sz=sincos.sin[angleZ],cz=sincos.cos[angleZ];
        double y=p.localY*cx-p.localZ*sx;
        double z=p.localY*sx+p.localZ*cx;
        double x=p.localX*cy+z*sy;
        z=z*cy-p.localX*sy;
        p.rotoX=(int)Math.round(x*cz-y*sz);
        p.rotoY=(int)Math.round(x*sz+y*cz);
        p.rotoZ=(int)Math.round(z);
    }
}
