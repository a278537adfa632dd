package org.fb.shadertoy4android;

import android.opengl.GLES30;
import android.opengl.Matrix;

/// Fixed wall element
class Wall extends FBObject{
	int pnum=3;//1,2 or 3
	float spring=0.001f;
	/**
	 * Up to three xyz points; only the first pnum*3 entries are used.
	 */
	float[] pos={0,0,0, 0,0,0, 0,0,0,  0,0,0}; //position of defining points
	float[/*3*/] n={0,0,0}; //normalized normal vector for plane,line
	float nL=0;
	float mu=0.00001f;  //friction
	float loss=0;       //coefficient of restitution
	boolean killAngularMom=false;
	
	boolean init=false;
	
	Wall(float x,float y,float z,float spring,float mu,float loss){pnum=1;pos[0]=x;pos[1]=y;pos[2]=z;this.spring=spring;this.mu=mu;this.loss=loss;}  //load with 1 point (x,y,z)
	/**
	 * n is the unit direction from the first point to the second, and nL is the segment length
	 * used for range checks.
	 */
	Wall(float x,float y,float z,float x2,float y2,float z2,float spring,float mu,float loss){pnum=2;pos[0]=x;pos[1]=y;pos[2]=z;pos[3]=x2;pos[4]=y2;pos[5]=z2;n[0]=pos[3]-pos[0];n[1]=pos[4]-pos[1];n[2]=pos[5]-pos[2];nL=(float)Math.sqrt(n[0]*n[0]+n[1]*n[1]+n[2]*n[2]);n[0]/=nL;n[1]/=nL;n[2]/=nL;this.spring=spring;this.mu=mu;this.loss=loss;}  //load with 2 points (x,y,z,x2,y2,z2)
	/**
	 * n is the unit cross product (p2-p1)x(p3-p1), so its side follows the point order.
	 */
	Wall(float x,float y,float z,float x2,float y2,float z2,float x3,float y3,float z3,float spring,float mu,float loss){pnum=3;pos[0]=x;pos[1]=y;pos[2]=z;pos[3]=x2;pos[4]=y2;pos[5]=z2;pos[6]=x3;pos[7]=y3;pos[8]=z3;float[] v1={pos[3]-pos[0],pos[4]-pos[1],pos[5]-pos[2]};float[] v2={pos[6]-pos[0],pos[7]-pos[1],pos[8]-pos[2]};
																																																									n[0]=v1[1]*v2[2]-v1[2]*v2[1];n[1]=v1[2]*v2[0]-v1[0]*v2[2];n[2]=v1[0]*v2[1]-v1[1]*v2[0];nL=(float)Math.sqrt(n[0]*n[0]+n[1]*n[1]+n[2]*n[2]);n[0]/=nL;n[1]/=nL;n[2]/=nL;this.spring=spring;this.mu=mu;this.loss=loss;
	}  //load with 3 points (x,y,z,x2,y2,z2,x3,y3,z3)
	
	private final boolean onLine(float x,float y,float z){
		float l=(x-pos[0])*n[0]+(y-pos[1])*n[1]+(z-pos[2])*n[2];//Linear Parameter
		if(l>0&&l<nL)return true;
		else return false;
	}	
	private final boolean inTriangle(float x,float y,float z){
		//vectors for edges of the plane
		final float v0x=pos[3]-pos[0];final float v0y=pos[4]-pos[1];final float v0z=pos[5]-pos[2];
		final float v1x=pos[6]-pos[0];final float v1y=pos[7]-pos[1];final float v1z=pos[8]-pos[2];
		//vector of position
		float v2x=x-pos[0];float v2y=y-pos[1];float v2z=z-pos[2];
		//project vector on plane
		final float v2n=n[0]*v2x+n[1]*v2y+n[2]*v2z;v2x-=n[0]*v2n;v2y-=n[1]*v2n;v2z-=n[2]*v2n;
		
		final float dot00=v0x*v0x+v0y*v0y+v0z*v0z;
		final float dot01=v0x*v1x+v0y*v1y+v0z*v1z;
		final float dot02=v0x*v2x+v0y*v2y+v0z*v2z;
		final float dot11=v1x*v1x+v1y*v1y+v1z*v1z;
		final float dot12=v1x*v2x+v1y*v2y+v1z*v2z;		
		
		// Barycentric solve from dot products, with invDenom = 1/(|v0|²|v1|² - (v0·v1)²). The
		// point is already projected onto the plane, so its distance from the plane does not
		// affect u or v.
		final float invDenom=1/(dot00*dot11-dot01*dot01);
		
		final float u=(dot11*dot02-dot01*dot12)*invDenom;
		final float v=(dot00*dot12-dot01*dot02)*invDenom;		
		
		// Strict bounds mean a point exactly on an edge or vertex counts as outside the triangle.
		if(u>0&&v>0&&u+v<1)return true;
		else return false;
	}
	/**
	 * Returns true on contact and then fills force[0..2] and tpos[0..2]. Every false return leaves
	 * both arrays untouched.
	 */
	public final boolean calcForceSphere(float x,float y,float z,float r, float[] force,float tpos[]/*Target pos*/){
		//cast sphere on tri as [pos-(f[]/spring)]
		if(pnum==3){
			if(inTriangle(x,y,z)){
				final float dx=x-pos[0];final float dy=y-pos[1];final float dz=z-pos[2];
				float drn=n[0]*dx+n[1]*dy+n[2]*dz;
				// Only a slab 2r thick around the plane counts, and only within the triangle's
				// prism.
				if((drn>r)||(drn<-r))return false;//not inside cylinder
				
				//set target position
				tpos[0]=x-n[0]*drn;
				tpos[1]=y-n[1]*drn;
				tpos[2]=z-n[2]*drn;
				// Penetration depth with sign. With drn=0.3 and r=1: 0.3-1=-0.7, then times
				// -spring gives +0.7*spring along n. Negative drn pushes along -n.
				if(drn<0)drn+=r;
				else drn-=r;
				//set force
				drn*=-spring;
				force[0]=n[0]*drn;
				force[1]=n[1]*drn;
				force[2]=n[2]*drn;
				return true;
			}
			else return false;
		}
		if(pnum==2){
			float dx=x-pos[0];float dy=y-pos[1];float dz=z-pos[2];
			float drn=n[0]*dx+n[1]*dy+n[2]*dz;
			if(drn<0)return false;//before start point
			if(drn>nL)return false;//beyond end point

			//perpendicular offset from the line
			dx-=n[0]*drn;dy-=n[1]*drn;dz-=n[2]*drn;
			// Cheap per-axis box rejection before the square root below.
			if(dx>r)return false;//further from center than radius (from line center) 
			if(dx<-r)return false;//further from center than radius (from line center) 
			if(dy>r)return false;//further from center than radius (from line center) 
			if(dy<-r)return false;//further from center than radius (from line center) 
			if(dz>r)return false;//further from center than radius (from line center) 
			if(dz<-r)return false;//further from center than radius (from line center)
			
			float dr=Matrix.length(dx,dy,dz);
			if(dr>r)return false;//closest point further than radius -> no contact yet
			else {
			tpos[0]=x-dx;tpos[1]=y-dy;tpos[2]=z-dz;

			// Scales the offset to the penetration depth. With r=1 and offset (0.5,0,0): factor
			// 1/0.5-1=1, so the force is spring*(0.5,0,0), pushing the centre away from the line.
			dx*=(r/dr)-1;dy*=(r/dr)-1;dz*=(r/dr)-1;//add radius-distance
			//normal of radius times distance
			force[0]=spring*dx;
			force[1]=spring*dy;
			force[2]=spring*dz;
			
			return true;
			}
		}
		if(pnum==1){
			float dx=x-pos[0];
			if(dx>r)return false;//further from center than radius (from point center) 
			if(dx<-r)return false;//further from center than radius (from point center) 
			float dy=y-pos[1];
			if(dy>r)return false;//further from center than radius (from point center) 
			if(dy<-r)return false;//further from center than radius (from point center) 
			float dz=z-pos[2];
			if(dz>r)return false;//further from center than radius (from point center) 
			if(dz<-r)return false;//further from center than radius (from point center)
			
			float dr=Matrix.length(dx,dy,dz);
			if(dr>r)return false;//closest point further than radius -> no contact yet
			else {
			tpos[0]=pos[0];tpos[1]=pos[1];tpos[2]=pos[2];

			dx*=(r/dr)-1;dy*=(r/dr)-1;dz*=(r/dr)-1;//add radius-distance
			//normal of radius times distance
			force[0]=spring*dx;
			force[1]=spring*dy;
			force[2]=spring*dz;
			
			return true;
			}
		}
		return false;
	}
	
	public void setFrictionCoefficient(float _mu){mu=_mu;}
	public final float getFrictionCoefficient(){return mu;}
	
	public void setLoss(float _loss){loss=_loss;}
	public final float getLoss(){return loss;}
	
	public final void setKillAngularMom(boolean kill){killAngularMom=kill;}
	public final boolean getKillAngularMom(){return killAngularMom;}
	
	@Override public void update(){

	}
	@Override public void render(){

		//render wall
		if(!init){
			init=true;
			if(pnum==3){
				glBegin(GLES30.GL_TRIANGLES);
				glBegin(GLES30.GL_LINE_STRIP);
				glVertex3f(pos[0], pos[1], pos[2]);
				glVertex3f(pos[3], pos[4], pos[5]);
				glVertex3f(pos[6], pos[7], pos[8]);
				glVertex3f(pos[0], pos[1], pos[2]);
				glEnd();
			}
			if(pnum==2){
				glBegin(GLES30.GL_LINES);
				glVertex3f(pos[0], pos[1], pos[2]);
				glVertex3f(pos[3], pos[4], pos[5]);
				glEnd();
			}
			if(pnum==1){
				final float d=0.01f;
				glBegin(GLES30.GL_LINES);
				glVertex3f(pos[0]-d, pos[1], pos[2]);
				glVertex3f(pos[0]+d, pos[1], pos[2]);
				glVertex3f(pos[0], pos[1]-d, pos[2]);
				glVertex3f(pos[0], pos[1]+d, pos[2]);
				glVertex3f(pos[0], pos[1], pos[2]-d);
				glVertex3f(pos[0], pos[1], pos[2]+d);
				glEnd();
			}
			compileElemArrays();
		}
		if(getDebug()){
			getMain().colorShader.apply();
				if(pnum==3)	getMain().colorShader.setUniform3f("color", 0,0,1);
				if(pnum==2)	getMain().colorShader.setUniform3f("color", 1,1,0);
				if(pnum==1)	getMain().colorShader.setUniform3f("color", 1,0,0);
				// Depth test off so debug geometry stays visible through other objects.
				getMain().disableDepthTest();
				super.render();
				getMain().enableDepthTest();
			getMain().colorShader.remove();
		}
	}
}
