/*
 * Models one node of a scene tree that is both a rigid body and a drawable mesh, with each parent
 * owning an ordered list of children. A physics step starts at the node whose proceed is called.
 * It integrates accelerations into velocities down the tree, then finds the earliest ball-to-ball
 * contact among that node's direct children. It advances everything linearly to that moment, lets
 * the Interaction exchange impulses, and repeats for the rest of the step. Geometry is recorded
 * through glBegin/glVertex-style calls into shared lists, packed by compileElemArrays into native
 * buffers, and drawn by render. render nests model-view matrices, applies child shaders and
 * textures, and recurses into the children.
 */
package org.fb.shadertoy4android;

import android.opengl.GLES30;
import android.opengl.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

class FBObject {
	/**
	 * Byte widths used to size direct buffers and GL uploads; a float buffer of n values takes n *
	 * 4 bytes, and an index buffer of n shorts takes n * 2.
	 */
	private static final int FLOAT_SIZE_BYTES = 4;
	private static final int SHORT_SIZE_BYTES = 2;

	/**
	 * Optional sink that proceedFree fills with one new Interaction per resolved hard collision
	 * and that update empties; while it is null no log is kept.
	 */
	private ArrayList<Interaction> collisionLog;
	String name = "";
	/**
	 * Column-major 4x4 model matrix in the android.opengl.Matrix layout: indices 0-2, 4-6 and 8-10
	 * are the rotation columns, and 12-14 hold the position that proceedLinRec moves and that the
	 * collision and contact code read.
	 */
	public float[] transform = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	/**
	 * Linear velocity, added straight onto the translation in proceedLinRec; a is its rate of
	 * change and is integrated in applyAccelerationsRec. Only the first three entries are used.
	 */
	public float[] v = { 0, 0, 0, 0 };
	public float[] a = { 0, 0, 0, 0 };
	/**
	 * Angular velocity in the object's local frame (setOmega converts from global), with alpha as
	 * its rate of change; proceedLinRec treats its length as radians per time unit when converting
	 * to degrees.
	 */
	public float[] omega = { 0, 0, 0, 0 };
	public float[] alpha = { 0, 0, 0, 0 };
	/**
	 * Scratch vectors and matrices reused by applyMdt, addTorque and proceedLinRec to avoid
	 * allocation; their contents mean something only within one call, and helpvec2[3] is never
	 * written, so it stays 0 and no w term enters the products.
	 */
	private float[] helpvec = { 0, 0, 0, 0 };
	private float[] helpvec2 = { 0, 0, 0, 0 };
	private float[] helpmat = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	private float[] helpmat2 = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	private float mass = 1;
	/**
	 * Inertia tensor kept in the upper 3x3 of a 4x4 matrix so android.opengl.Matrix can invert it;
	 * setInertia recomputes inertiaInverse, which maps torques and angular impulses to changes of
	 * spin.
	 */
	private float[] inertia = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	private float[] inertiaInverse = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	/**
	 * Output of getTransformTranspose, overwritten on every call, so a caller must finish with the
	 * returned array before calling it again.
	 */
	private float[] transformTranspose = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	private float[] angularMomentum = { 0, 0, 0, 0 };
	private float[] Labs = { 0, 0, 0, 0 };
	/**
	 * Last target given to lookAt, kept for getLookAt; it is the origin after lookAt received
	 * null.
	 */
	private float[] lookAt = { 0, 0, 0, 0 };

	private FBObject parent;
	private List<FBObject> children = new ArrayList<FBObject>();
	private Interaction iaHelp = null;

	private ArrayList<Float> vertices = new ArrayList<Float>();
	private ArrayList<Float> normals = new ArrayList<Float>();
	private ArrayList<Float> texCoords = new ArrayList<Float>();
	private ArrayList<Float> texCoords1 = new ArrayList<Float>();
	private ArrayList<Float> texCoords2 = new ArrayList<Float>();
	private FloatBuffer vertexBuffer = null;
	private FloatBuffer normalBuffer = null;
	private FloatBuffer texcBuffer = null;
	private FloatBuffer texc1Buffer = null;
	private FloatBuffer texc2Buffer = null;
	/**
	 * GL buffer names created lazily by drawElemArrays in VBO mode; 0 means not yet generated,
	 * which triggers the one-time upload.
	 */
	private int positionVB = 0, normalVB = 0, texCoordVB = 0; // vertex buffer ids

	/**
	 * One ElemArray per glBegin, each holding a primitive type plus indices into the shared
	 * vertex, normal and texture-coordinate lists.
	 */
	private ArrayList<ElemArray> glElemArrays = new ArrayList<ElemArray>();

	// sum of the squared impulses of the hard collisions
	private float numHardCollisions = 0.0f;

	/**
	 * Number of upcoming proceed calls to drop; each dropped call decrements it.
	 */
	private int skipProceed = 0;

	/**
	 * Allocated on the first proceedFree and reinitialised on later calls, so a step allocates
	 * only the copies that go into the collision log.
	 */
	private Interaction IA = null; // the reusable interaction

	private boolean useVBO = false;
	private boolean debug = false;

	private boolean visible = true;

	private double timeMeasureTimeStamp; // for timeMeasure()

	private ArrayList<FBParameter> parameters = new ArrayList<FBParameter>();

	/**
	 * When blend is set, render enables GL blending with blendSrc/blendDst for this object and its
	 * whole subtree, and disables it afterwards.
	 */
	private boolean blend;
	private int blendSrc, blendDst;

	/**
	 * Uniform locations of the six matrices in program m_prog, cached by draw; -1 means the
	 * program lacks that uniform, so its upload is skipped. m_chkProg receives the currently bound
	 * program for comparison.
	 */
	int m_p = -1;
	int m_mv = -1;
	int m_wv = -1;
	int m_pi = -1;
	int m_mvi = -1;
	int m_wvi = -1;
	int[] m_chkProg = { 0 };
	int m_prog = 0;

	// true while the object seems to be moving
	private boolean moving;

	/**
	 * Appends without checking for an existing name, so with duplicates getParameter finds the one
	 * added first.
	 */
	public void addParameter(String name, int size, float[] p) {
		parameters.add(new FBParameter(name, size, p));
	}

	public boolean ok() {
		return true;
	}

	public boolean getVisible() {
		return visible;
	}

	/**
	 * True only when this node and every ancestor are visible; the recursion stops at the root,
	 * whose parent is null.
	 */
	public boolean getVisibleRec() {
		if (parent != null)
			return visible && parent.getVisibleRec();
		return visible;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public boolean getUseVBO() {
		return useVBO;
	}

	public void setUseVBO(boolean vbo) {
		useVBO = vbo;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean v) {
		debug = v;
	}

	public void setDebugRec(boolean v) {
		setDebug(v);
		// Children are visited by index until getChild returns null, which happens once the index
		// reaches the list size.
		for (int i = 0; getChild(i) != null; i++)
			getChild(i).setDebugRec(v);
	}

	public boolean getMoving() {
		return moving; // return true if object seems to be moving
	}

	public void setMoving(boolean mov) {
		moving = mov;
	}

	/**
	 * Arguments arrive column by column: iRC goes to index (C-1)*4 + (R-1), so i12 lands at index
	 * 4. The inverse is taken over the full 4x4 matrix, whose last diagonal entry stays 1;
	 * diag(2,2,2) yields an inverse of diag(0.5,0.5,0.5,1).
	 */
	public void setInertia(float i11, float i21, float i31, float i12, float i22, float i32, float i13, float i23, float i33) // sets inertia
	{
		this.inertia[0] = i11;
		this.inertia[4] = i12;
		this.inertia[8] = i13;
		this.inertia[1] = i21;
		this.inertia[5] = i22;
		this.inertia[9] = i23;
		this.inertia[2] = i31;
		this.inertia[6] = i32;
		this.inertia[10] = i33;
		Matrix.invertM(inertiaInverse, 0, inertia, 0);
	}

	public float[] getInertia() {
		return inertia;
	}

	public float[] getInertiaInverse() {
		return inertiaInverse;
	}

	public void setCollisionLog(ArrayList<Interaction> _collisionLog) {
		collisionLog = _collisionLog;
	}

	public ArrayList<Interaction> getCollisionLog() {
		return collisionLog;
	}

	public FBObject() {
		// Starting from the identity tensor, an angular impulse changes omega by exactly its own
		// value until setInertia is called with other values.
		setInertia(1, 0, 0, 0, 1, 0, 0, 0, 1); // sets a cubic inertia
		moving = false;
	}

	public void release() { // release layer 0 data (e.g., textures, shaders)
	}

	public void releaseRec() { // release all layers 0 data (e.g., textures, shaders)
		// Children release before this node, so the walk is depth first and bottom up.
		for (int i = 0; getChild(i) != null; i++)
			getChild(i).releaseRec();
		release();
	}

	public void setMass(float m) {
		mass = m;
	}

	public float getMass() {
		return mass;
	}

	public void setName(String _name) {
		name = _name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Follows parent links until a node without a parent is reached; a node that was never added
	 * anywhere is its own root.
	 */
	public FBObject getRoot() {
		FBObject o = this;
		while (o.getParent() != null)
			o = o.getParent();
		return o;
	}

	/**
	 * Depth-first, pre-order search of this subtree that returns the first hit. matches() requires
	 * the whole name to fit the pattern, and every comparison is logged.
	 */
	public FBObject getObjByRegex(Pattern p) {
		FBLog.i("getObjByRegex", "comparing " + name + " with pattern " + p.toString());
		if (p.matcher(name).matches())
			return this;

		for (int i = 0; getChild(i) != null; i++) {
			FBObject o = getChild(i).getObjByRegex(p);
			if (o != null)
				return o;
		}
		return null;
	}

	/**
	 * A name starting with "regex:" compiles the remainder and hands the whole subtree search to
	 * getObjByRegex. Otherwise names are compared exactly in the same pre-order, so among
	 * duplicates the one nearest the top and earliest among siblings wins; the result is null if
	 * nothing matches.
	 */
	public FBObject getObjByName(String _name) {
		if (_name.startsWith("regex:"))
			return getObjByRegex(Pattern.compile(_name.substring("regex:".length())));
		else if (name.equals(_name))
			return this;

		for (int i = 0; getChild(i) != null; i++) {
			FBObject o = getChild(i).getObjByName(_name);
			if (o != null)
				return o;
		}
		return null;
	}

	/**
	 * An index at or past the end yields null instead of throwing, and the index loops throughout
	 * this class rely on that to stop.
	 */
	public FBObject getChild(int index) {
		if (index >= children.size())
			return null;
		return children.get(index);
	}

	public FBObject getLastChild() { // returns the last added child
		if (children.isEmpty())
			return null;
		return children.get(children.size() - 1);
	}

	/**
	 * One simulation step for the subtree. While skipProceed is positive the step is dropped:
	 * after skipProceed(2), the next two calls do nothing and the third runs. Otherwise velocities
	 * first absorb the accumulated accelerations and then proceedFree moves positions, so the
	 * updated velocity is the one integrated.
	 */
	public void proceed(float dt) {
		if (skipProceed != 0) {
			skipProceed--;
		} else {
			applyAccelerationsRec(dt);
			proceedFree(dt);
		}
	}

	/**
	 * Set the object's rotation axis and speed. The rotation axis must be <b>global</b>.
	 */
	public final void setOmega(float ox, float oy, float oz) {
		float[] helpvec = { ox, oy, oz, 0 }; // a vector in global coords.
		// The transpose of the rotation is its inverse, so multiplying by it expresses the global
		// axis in local coordinates; the translation ends up in the transpose's last row.
		Matrix.multiplyMV(omega, 0, getTransformTranspose(), 0, helpvec, 0);
		omega[3] = 0; // necessary since matrix multiplication might create data in w-coordinate
	}

	/**
	 * Apply an angular impulse which results in a change of angular velocity.
	 * 
	 * @param Mdt
	 *          the angular impulse in local coords
	 */
	public final void applyMdt(float[] Mdt) {
		// Only x, y and z are copied, so helpvec2[3] keeps 0. The change of spin is inertiaInverse
		// times the impulse: (0,0,1) with the default identity tensor adds 1 rad per time unit
		// about local z.
		System.arraycopy(Mdt, 0, helpvec2, 0, 3);
		Matrix.multiplyMV(helpvec, 0, inertiaInverse, 0, helpvec2, 0); // helpvec = change of omega
		omega[0] += helpvec[0];
		omega[1] += helpvec[1];
		omega[2] += helpvec[2];
	}

	/**
	 * Same as the array form, with the components passed separately.
	 */
	public final void applyMdt(float Mdtx, float Mdty, float Mdtz) {
		helpvec2[0] = Mdtx;
		helpvec2[1] = Mdty;
		helpvec2[2] = Mdtz;
		Matrix.multiplyMV(helpvec, 0, inertiaInverse, 0, helpvec2, 0); // helpvec = change of omega
		omega[0] += helpvec[0];
		omega[1] += helpvec[1];
		omega[2] += helpvec[2];
	}

	/**
	 * Velocity jumps at once by impulse / mass; for example, Fdt (0.2,0,0) on mass 0.1 adds 2 to
	 * v[0]. Mass must be nonzero.
	 */
	public final void applyFdt(float[] Fdt) { // apply a linear impulse
		v[0] += Fdt[0] / mass;
		v[1] += Fdt[1] / mass;
		v[2] += Fdt[2] / mass;
	}

	/**
	 * Continuous torque: alpha accumulates inertiaInverse * M, and applyAccelerationsRec
	 * integrates it into omega on the next proceed. Repeated calls add up, because this method
	 * never clears alpha.
	 */
	public void addTorque(float M[]) { // M: in local coords.
		System.arraycopy(M, 0, helpvec2, 0, 3);
		Matrix.multiplyMV(helpvec, 0, inertiaInverse, 0, helpvec2, 0); // [alpha] = d[omega]/dt
		alpha[0] += helpvec[0];
		alpha[1] += helpvec[1];
		alpha[2] += helpvec[2];
	}

	public void addTorque(float Mx, float My, float Mz) { // add a continuous torque to the object
		helpvec2[0] = Mx;
		helpvec2[1] = My;
		helpvec2[2] = Mz;
		Matrix.multiplyMV(helpvec, 0, inertiaInverse, 0, helpvec2, 0); // [alpha] = d[omega]/dt
		alpha[0] += helpvec[0];
		alpha[1] += helpvec[1];
		alpha[2] += helpvec[2];
	}

	/**
	 * Converts the force to an acceleration by dividing by mass and sums it into a; like
	 * addTorque, calls accumulate.
	 */
	public void addForce(float[] f) { // add a continuous force to the object
		a[0] += f[0] / mass;
		a[1] += f[1] / mass;
		a[2] += f[2] / mass;
	}

	/**
	 * Adds an acceleration directly, without dividing by mass.
	 */
	public void addAcc(float[] acc) {
		a[0] += acc[0];
		a[1] += acc[1];
		a[2] += acc[2];
	}

	/**
	 * Explicit Euler step of the velocities, v += a*dt and omega += alpha*dt, over the whole
	 * subtree; a and alpha are left as they are. With a = (0,-9.81,0) and dt = 0.01, v[1] drops by
	 * 0.0981.
	 */
	public final void applyAccelerationsRec(float dt) { // applies the given uniform motions
		v[0] += a[0] * dt;
		v[1] += a[1] * dt;
		v[2] += a[2] * dt;
		omega[0] += alpha[0] * dt;
		omega[1] += alpha[1] * dt;
		omega[2] += alpha[2] * dt;
		for (FBObject child : children)
			child.applyAccelerationsRec(dt);
	}

	private void calcForcesRec(float dt) {
		for (FBObject child : children)
			child.calcForcesRec(dt);
	}

	/**
	 * o1 is cast to Ball and o2 to Wall, so other types throw ClassCastException.
	 * Wall.calcForceSphere receives the ball centre and radius; on contact it fills f with the
	 * contact force and pos with the contact point, and otherwise nothing changes and false is
	 * returned. The later steps derive friction, torque and restitution from f and add them to
	 * o1's a and alpha.
	 */
	public final boolean calcForce(FBObject o1, FBObject o2) { // calculates a force from the interaction of o1 and o2; currently o1 has to be a ball, o2
																// the wall; applies force;
																// returns true on success, false on failure

		float[] f = { 0, 0, 0, 0 };
		float[] pos = { 0, 0, 0, 0 };
		float r = 0.5f * ((Ball) o1).getDiameter();
		// Speed scale below which rolling friction fades out; see rollFact_div_vL.
		float vRollThresh = 0.01f;
		if (((Wall) o2).calcForceSphere(o1.transform[12], o1.transform[13], o1.transform[14], r, f, pos)) {
			float mu = ((Wall) o2).getFrictionCoefficient();

			float f1 = f[0] * o1.v[0] + f[1] * o1.v[1] + f[2] * o1.v[2];
			// Fixed time scale used to turn the normal-speed loss into an acceleration; it is not
			// the caller's step.
			float dt = 0.01f;
			float fl = Matrix.length(f[0], f[1], f[2]);

			// omegaAbs is overwritten by the product that follows: the transform times local omega
			// gives the spin in global coordinates, which is needed because f, pos and v are
			// global. omega[3] is cleared first so the translation column does not leak in.
			float[] omegaAbs = { o1.omega[0], o1.omega[1], o1.omega[2], 0 };
			o1.omega[3] = 0; // make sure that there is no fourth component set
			Matrix.multiplyMV(omegaAbs, 0, o1.transform, 0, o1.omega, 0);
			omegaAbs[3] = 0; // just to be sure that there is no fourth component

			// Keeps 30% of the spin plus 70% of its part along f, so spin about the contact normal
			// survives while other spin decays. With f (0,0,1), omegaAbs (10,0,0) becomes (3,0,0),
			// while (0,0,10) stays (0,0,10). The result goes back into o1.omega in local
			// coordinates through the transpose.
			if (((Wall) o2).getKillAngularMom()) {
				// damp the angular velocity except for its part along f
				float[] omega_p = new float[4];
				omega_p[0] = 0;
				omega_p[1] = 0;
				omega_p[2] = 0;
				omega_p[3] = 0;
				Vec3.mul(omega_p, f, Vec3.dot(omegaAbs, f) / Vec3.dot(f, f)); // omega_p corresponds to the projection of omegaAbs on f
				float fact = 0.3f;
				omegaAbs[0] *= fact;
				omegaAbs[1] *= fact;
				omegaAbs[2] *= fact; // calm down the rotation vector
				omegaAbs[0] += (1 - fact) * omega_p[0];
				omegaAbs[1] += (1 - fact) * omega_p[1];
				omegaAbs[2] += (1 - fact) * omega_p[2]; // add the remaining part of the projected rotation vector
				float[] ttrafo = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
				Matrix.transposeM(ttrafo, 0, o1.transform, 0);
				Matrix.multiplyMV(o1.omega, 0, ttrafo, 0, omegaAbs, 0); // the new omega is in local coordinates again
				o1.omega[3] = 0; // just to be sure
			}

			o1.addForce(f); // f is directed away from o2

			// contact point relative to the ball's center
			float[] d = new float[3];
			d[0] = pos[0] - o1.transform[12];
			d[1] = pos[1] - o1.transform[13];
			d[2] = pos[2] - o1.transform[14];

			// rolling friction (the surface the sphere is rolling on is considered fixed)
			float[] v = new float[3];
			v[0] = 0;
			v[1] = 0;
			v[2] = 0;
			float[] ff = new float[3];
			ff[0] = 0;
			ff[1] = 0;
			ff[2] = 0;
			Vec3.cross(v, omegaAbs, d);
			Vec3.add(v, v, o1.v); // velocity of the contact point against the surface
			float vL = Matrix.length(v[0], v[1], v[2]);
			// The friction magnitude is fl*mu*vL²/(vL²+0.0001). It approaches fl*mu while slipping
			// fast and fades to 0 as the contact point stops, which avoids flipping direction
			// around zero. At vL = 0.01 it is half the full value, at vL = 0.1 about 99%, and at
			// vL = 0 it is 0.
			float rollFact_div_vL = vL / (vL * vL + vRollThresh * vRollThresh);
			ff[0] = -fl * mu * v[0] * rollFact_div_vL;
			ff[1] = -fl * mu * v[1] * rollFact_div_vL;
			ff[2] = -fl * mu * v[2] * rollFact_div_vL;
			o1.addForce(ff);

			if (o1.getName() == "white") {
				float acc[] = { 0, 0, 0 };
				o1.getAcceleration(acc);
			}

			// torque of the friction force: M = d x ff
			float[] Mabs = { 0, 0, 0, 0 };
			boolean rotation = true;
			if (rotation)
				Vec3.cross(Mabs, d, ff);

			// rolling resistance around the contact normal
			mu *= 0.005f;
			float omegaL = Matrix.length(omegaAbs[0], omegaAbs[1], omegaAbs[2]);
			if (omegaL > 0.00001f) {
				float fL = Matrix.length(f[0], f[1], f[2]);
				if (fL > 0.00001f) {
					// Cosine of the angle between f and the spin. The torque -f*mu*cos opposes
					// spin about the normal: spin exactly along f gets mu*|f| against it, and spin
					// parallel to the surface gets none. The length thresholds skip near-zero
					// vectors that would divide by zero.
					float fU_dot_omegaU = Vec3.dot(f, omegaAbs) / fL / omegaL;
					if (Math.abs(fU_dot_omegaU) > 0.00001f) {
						if (rotation) {
							Mabs[0] -= f[0] * mu * fU_dot_omegaU;
							Mabs[1] -= f[1] * mu * fU_dot_omegaU;
							Mabs[2] -= f[2] * mu * fU_dot_omegaU;
						}
					}
				}
			}

			// side friction against the direction of movement
			float[] fr = new float[3];
			fr[0] = 0;
			fr[1] = 0;
			fr[2] = 0;
			// Drag of constant size 0.001/r against the direction of travel; for r = 0.025 that is
			// 0.04, which addForce then divides by mass.
			fr[0] = o1.v[0];
			fr[1] = o1.v[1];
			fr[2] = o1.v[2];
			Vec3.normalize(fr);
			fr[0] *= -0.001f / r;
			fr[1] *= -0.001f / r;
			fr[2] *= -0.001f / r;
			o1.addForce(fr);

			// With a positive loss, f is replaced by an acceleration along the unit normal n equal
			// to -loss*(v·n)/dt. For loss 0.5, v·n = -0.2 (moving towards o2) and dt 0.01, this
			// gives 10 along n, which removes 0.1 of normal speed over a 0.01 step. With no loss,
			// f still holds the contact force and is passed on unchanged.
			float loss = ((Wall) o2).getLoss();
			if (loss > 0) {
				f[0] /= fl;
				f[1] /= fl;
				f[2] /= fl; // normalize f
				fl = o1.v[0] * f[0] + o1.v[1] * f[1] + o1.v[2] * f[2];
				f[0] = -loss * f[0] * fl / dt;
				f[1] = -loss * f[1] * fl / dt;
				f[2] = -loss * f[2] * fl / dt;
			}

			o1.addAcc(f); // restitution is applied as an acceleration, not as a force
			// the torque is transformed into local coordinates
			o1.addTorque(o1.transform[0] * Mabs[0] + o1.transform[1] * Mabs[1] + o1.transform[2] * Mabs[2],
					o1.transform[4] * Mabs[0] + o1.transform[5] * Mabs[1] + o1.transform[6] * Mabs[2],
					o1.transform[8] * Mabs[0] + o1.transform[9] * Mabs[1] + o1.transform[10] * Mabs[2]);

			// Marks both objects as moving; proceedLinRec clears the flag again once an object is
			// nearly still.
			o1.setMoving(true);
			o2.setMoving(true);
			return true;
		}
		return false; // no force was set
	}

	/**
	 * Recomputed from transform on every call, so it always reflects the current rotation.
	 */
	public float[] getTransformTranspose() {
		Matrix.transposeM(transformTranspose, 0, transform, 0);
		return transformTranspose;
	}

	/**
	 * Converts the rotation part of transform to a unit quaternion stored as (x, y, z, w), w last,
	 * which is the order applyQuaternion expects. mRC reads row R, column C from the column-major
	 * array, so m21 is transform[6]. A positive trace uses the trace formula; otherwise the
	 * largest diagonal element picks the branch, keeping S away from zero. The identity gives
	 * trace 3, S = 4 and (0,0,0,1).
	 */
	public float[] getQuaternion() {
		float m00 = transform[0];
		float m10 = transform[1];
		float m20 = transform[2];
		float m01 = transform[4];
		float m11 = transform[5];
		float m21 = transform[6];
		float m02 = transform[8];
		float m12 = transform[9];
		float m22 = transform[10];
		float[] q = { 0, 0, 0, 0 };
		float tr = m00 + m11 + m22;
		if (tr > 0) {
			float S = (float) Math.sqrt(1.0f + tr) * 2f;
			q[3] = 0.25f * S;
			q[0] = (m21 - m12) / S;
			q[1] = (m02 - m20) / S;
			q[2] = (m10 - m01) / S;
		} else if ((m00 > m22) & (m00 > m11)) {
			float S = (float) Math.sqrt(1.0f + m00 - m11 - m22) * 2f;
			q[3] = (m21 - m12) / S;
			q[0] = 0.25f * S;
			q[1] = (m01 + m10) / S;
			q[2] = (m02 + m20) / S;
		} else if (m11 > m22) {
			float S = (float) Math.sqrt(1.0f + m11 - m00 - m22) * 2f;
			q[3] = (m02 - m20) / S;
			q[0] = (m01 + m10) / S;
			q[1] = 0.25f * S;
			q[2] = (m12 + m21) / S;
		} else {
			float S = (float) Math.sqrt(1.0f + m22 - m00 - m11) * 2f;
			q[3] = (m10 - m01) / S;
			q[0] = (m02 + m20) / S;
			q[1] = (m12 + m21) / S;
			q[2] = 0.25f * S;
		}
		return q;
	}

	/**
	 * Returns x with the sign of y, unchanged when y is 0; copysign(0.5f, -2f) is -0.5f.
	 */
	private float copysign(float x, float y) {
		if ((y < 0) && (x > 0)) {
			x = -x;
		} else if ((y > 0) && (x < 0)) {
			x = -x;
		}
		return x;
	}

	/**
	 * Trace-only conversion in (x, y, z, w) order: w comes from 1+trace and the vector part from
	 * the skew differences divided by 4w, so it needs 1+trace well above 0, meaning rotations
	 * clearly below 180 degrees.
	 */
	public float[] getQuaternionOld3() {
		float a11 = transform[0];
		float a21 = transform[1];
		float a31 = transform[2];
		float a12 = transform[4];
		float a22 = transform[5];
		float a32 = transform[6];
		float a13 = transform[8];
		float a23 = transform[9];
		float a33 = transform[10];

		float[] q = { 0, 0, 0, 0 };

		q[3] = 0.5f * (float) Math.sqrt(1.0f + a11 + a22 + a33);
		q[0] = (0.25f / q[3]) * (a32 - a23);
		q[1] = (0.25f / q[3]) * (a13 - a31);
		q[2] = (0.25f / q[3]) * (a21 - a12);

		return q;
	}

	/**
	 * Each component's magnitude comes from a diagonal combination, such as |x| =
	 * 0.5*sqrt(1+qxx-qyy-qzz), and only its sign comes from an off-diagonal difference via
	 * copysign, so no division occurs.
	 */
	public float[] getQuaternionOld2() {
		float qxx = transform[0];
		float qxy = transform[1];
		float qxz = transform[2];
		float qyx = transform[4];
		float qyy = transform[5];
		float qyz = transform[6];
		float qzx = transform[8];
		float qzy = transform[9];
		float qzz = transform[10];

		float[] q = { 0, 0, 0, 0 };

		q[3] = 0.5f * (float) Math.sqrt(1.0f + qxx + qyy + qzz);
		q[0] = copysign(0.5f * (float) Math.sqrt(1.0f + qxx - qyy - qzz), qzy - qyz);
		q[1] = copysign(0.5f * (float) Math.sqrt(1.0f - qxx + qyy - qzz), qxz - qzx);
		q[2] = copysign(0.5f * (float) Math.sqrt(1.0f - qxx - qyy + qzz), qyx - qxy);

		return q;
	}

	/**
	 * Returns the scalar part first, as (w, x, y, z), matching applyQuaternionOld. All four
	 * magnitudes come from the diagonal and are clamped at 0 before the square root. The largest
	 * one keeps a positive sign and fixes the others' signs from off-diagonal sums or differences,
	 * and the result is scaled to length 1.
	 */
	public float[] getQuaternionOld() {
		float r11 = transform[0];
		float r12 = transform[1];
		float r13 = transform[2];
		float r21 = transform[4];
		float r22 = transform[5];
		float r23 = transform[6];
		float r31 = transform[8];
		float r32 = transform[9];
		float r33 = transform[10];

		float[] q = { 0, 0, 0, 0 };

		q[0] = (r11 + r22 + r33 + 1f) / 4;
		q[1] = (r11 - r22 - r33 + 1f) / 4;
		q[2] = (-r11 + r22 - r33 + 1f) / 4;
		q[3] = (-r11 - r22 + r33 + 1f) / 4;
		if (q[0] < 0)
			q[0] = 0;
		if (q[1] < 0)
			q[1] = 0;
		if (q[2] < 0)
			q[2] = 0;
		if (q[3] < 0)
			q[3] = 0;
		q[0] = (float) Math.sqrt(q[0]);
		q[1] = (float) Math.sqrt(q[1]);
		q[2] = (float) Math.sqrt(q[2]);
		q[3] = (float) Math.sqrt(q[3]);
		if ((q[0] >= q[1]) && (q[0] >= q[2]) && (q[0] >= q[3])) {
			if (r32 - r23 < 0)
				q[1] = -q[1];
			if (r13 - r31 < 0)
				q[2] = -q[2];
			if (r21 - r12 < 0)
				q[3] = -q[3];
		} else if ((q[1] >= q[0]) && (q[1] >= q[2]) && (q[1] >= q[3])) {
			if (r32 - r23 < 0)
				q[0] = -q[0];
			if (r21 + r12 < 0)
				q[2] = -q[2];
			if (r13 + r31 < 0)
				q[3] = -q[3];
		} else if ((q[2] >= q[0]) && (q[2] >= q[1]) && (q[2] >= q[3])) {
			if (r13 - r31 < 0)
				q[0] = -q[0];
			if (r21 + r12 < 0)
				q[1] = -q[1];
			if (r32 + r23 < 0)
				q[3] = -q[3];
		} else if ((q[3] >= q[0]) && (q[3] >= q[1]) && (q[3] >= q[2])) {
			if (r21 - r12 < 0)
				q[0] = -q[0];
			if (r31 + r13 < 0)
				q[1] = -q[1];
			if (r32 + r23 < 0)
				q[2] = -q[2];
		}

		float r;
		r = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
		q[0] /= r;
		q[1] /= r;
		q[2] /= r;
		q[3] /= r;

		return q;
	}

	/**
	 * Expects (x, y, z, w) order, as getQuaternion returns it.
	 */
	public void applyQuaternion(float[] q) { // sets a rotation matrix from a quaternion
		applyQuaternion(q[0], q[1], q[2], q[3]);
	}

	/**
	 * Scalar-first variant: a is the scalar and b, c, d the vector part. Using squared terms
	 * instead of 1-2(...) means a non-unit quaternion scales the matrix by its squared length.
	 * Only the 3x3 rotation is written.
	 */
	public void applyQuaternionOld(float a, float b, float c, float d) { // sets a rotation matrix from a quaternion
		float aa = a * a;
		float bb = b * b;
		float cc = c * c;
		float dd = d * d;
		float ab2 = a * b * 2;
		float ac2 = a * c * 2;
		float ad2 = a * d * 2;
		float bc2 = b * c * 2;
		float bd2 = b * d * 2;
		float cd2 = c * d * 2;
		transform[0] = aa + bb - cc - dd;
		transform[4] = bc2 - ad2;
		transform[8] = bd2 + ac2;
		transform[1] = bc2 + ad2;
		transform[5] = aa - bb + cc - dd;
		transform[9] = cd2 - ab2;
		transform[2] = bd2 - ac2;
		transform[6] = cd2 + ab2;
		transform[10] = aa - bb - cc + dd;
	}

	/**
	 * Writes only the 3x3 rotation (indices 0-2, 4-6, 8-10), leaving translation and the fourth
	 * row and column untouched. The 1-2(...) diagonal assumes a unit quaternion: (0,0,0,1) gives
	 * the identity, and (0,0,0.7071,0.7071) turns x onto y, a 90 degree turn about z.
	 */
	public void applyQuaternion(float x, float y, float z, float w) { // sets a rotation matrix from a quaternion
		float xx2 = x * x * 2;
		float yy2 = y * y * 2;
		float zz2 = z * z * 2;
		float xy2 = x * y * 2;
		float xz2 = x * z * 2;
		float xw2 = x * w * 2;
		float yz2 = y * z * 2;
		float yw2 = y * w * 2;
		float zw2 = z * w * 2;
		transform[0] = 1 - yy2 - zz2;
		transform[4] = xy2 - zw2;
		transform[8] = xz2 + yw2;
		transform[1] = xy2 + zw2;
		transform[5] = 1 - xx2 - zz2;
		transform[9] = yz2 - xw2;
		transform[2] = xz2 - yw2;
		transform[6] = yz2 + xw2;
		transform[10] = 1 - xx2 - yy2;
	}

	/**
	 * Arguments follow the array order, column by column, so m12, m13 and m14 set the position.
	 */
	public void setTransform(float m0, float m1, float m2, float m3, float m4, float m5, float m6, float m7, float m8, float m9, float m10, float m11, float m12, float m13,
			float m14, float m15) {
		this.transform[0] = m0;
		this.transform[1] = m1;
		this.transform[2] = m2;
		this.transform[3] = m3;
		this.transform[4] = m4;
		this.transform[5] = m5;
		this.transform[6] = m6;
		this.transform[7] = m7;
		this.transform[8] = m8;
		this.transform[9] = m9;
		this.transform[10] = m10;
		this.transform[11] = m11;
		this.transform[12] = m12;
		this.transform[13] = m13;
		this.transform[14] = m14;
		this.transform[15] = m15;
	}

	/**
	 * Copies the accumulated linear acceleration into acc[0..2].
	 */
	void getAcceleration(float[] acc) {
		acc[0] = a[0];
		acc[1] = a[1];
		acc[2] = a[2];
	}

	/**
	 * Predicts when two balls moving at constant velocity first touch. Pairs more than 0.1 apart
	 * on any axis are rejected before the casts to Ball. Solving |dpos + dv t|² = dsq gives t² +
	 * 2ph t + q = 0, so t = -ph ± sqrt(ph² - q). Since t1 is never below t2, a result comes only
	 * from a positive t2; pairs already overlapping (t2 <= 0 < t1) report no collision. time and
	 * vn are written only on success.
	 */
	private final boolean calcHardInteraction(final FBObject o1, final FBObject o2, float[] time, float[] vn) {
		if (o1 == o2)
			return false; // obviously there is no collision of one object with itself

		float dx = o1.transform[12] - o2.transform[12];
		if ((dx > 0.1f) || (dx < -0.1f))
			return false; // discard

		float dy = o1.transform[13] - o2.transform[13];
		if ((dy > 0.1f) || (dy < -0.1f))
			return false; // discard

		float dz = o1.transform[14] - o2.transform[14];
		if ((dz > 0.1f) || (dz < -0.1f))
			return false; // discard

		float diameter = ((Ball) o1).getDiameter();
		float dsq = 0.5f * (((Ball) o2).getDiameter() + diameter);
		dsq *= dsq;

		float[] dpos = { dx, dy, dz }; // relative position
		float[] dv = { o1.v[0] - o2.v[0], o1.v[1] - o2.v[1], o1.v[2] - o2.v[2] }; // relative speed
		float dvdv = dv[0] * dv[0] + dv[1] * dv[1] + dv[2] * dv[2];
		float ph = (dpos[0] * dv[0] + dpos[1] * dv[1] + dpos[2] * dv[2]) / dvdv; // p half of the quadratic equation
		float q = (dpos[0] * dpos[0] + dpos[1] * dpos[1] + dpos[2] * dpos[2] - dsq) / dvdv;
		float wurzel = ph * ph - q;
		if (wurzel < 0.0) // there is no collision
			return false; // no interaction

		// For dpos (0.06,0,0), dv (-1,0,0) and diameters of 0.05: dsq is 0.0025, ph is -0.06, q is
		// 0.0011, and the root is sqrt(0.0025) = 0.05. t2 = 0.01 is the contact time, and t1 =
		// 0.11 is when the balls would separate.
		float t1 = (float) Math.sqrt(wurzel); // the two times at which the balls touch
		float t2 = -ph - t1;
		t1 += -ph;
		if ((t1 < 0.0) && (t2 < 0.0))
			return false; // falls in der Vergangenheit liegt -> keine Kollision
		if ((t2 < t1) && (t2 > 0.0))
			time[0] = t2;
		else if ((t1 < t2) && (t1 > 0.0))
			time[0] = t1;
		else
			return false;

		// Es wurde also eine Kollision gefunden, die Beruehrung
		// entsteht zum Zeitpunkt t + time
		float[] dr = { dv[0] * time[0] + dpos[0], dv[1] * time[0] + dpos[1], dv[2] * time[0] + dpos[2] }; // relative position at the time of contact
		float drdr = dr[0] * dr[0] + dr[1] * dr[1] + dr[2] * dr[2];
		float dvdr_div_drdr = dv[0] * dr[0] + dv[1] * dr[1] + dv[2] * dr[2];
		dvdr_div_drdr /= drdr;
		// vn = dr*(dv·dr)/|dr|²; in the example, dr is (0.05,0,0) and vn is (-1,0,0), the full
		// approach speed.
		vn[0] = dr[0] * dvdr_div_drdr; // normal part of the relative speed
		vn[1] = dr[1] * dvdr_div_drdr;
		vn[2] = dr[2] * dvdr_div_drdr;

		o1.setMoving(true);
		o2.setMoving(true);

		return true;
	}

	/**
	 * Tests the current pair first, then descends. ia.o2 is set in turn to each child of o2 and
	 * the call recurses; afterwards ia.o2 is left on the object where an earlier contact was
	 * found, or restored to o2. The same is then done for o1's children, stopping at a child that
	 * is the current o2. ia.dt only shrinks, so the earliest contact in both subtrees wins.
	 */
	private boolean getNextHardInteractionRec(Interaction ia) { // like getNextHardInteraction() but gets the next
																// interaction on each level and sets first and
																// second objects to the deepest one
		// returns true if a deeper interaction has been found.
		// recursive descend to both objects to see if they have children
		float[] vn = { 0, 0, 0 };
		float[] dt = { ia.dt };
		boolean rval = false;
		dt[0] = ia.dt;
		if (calcHardInteraction(ia.o1, ia.o2, dt, vn) && (dt[0] < ia.dt)) {
			ia.dt = dt[0];
			ia.vn[0] = vn[0];
			ia.vn[1] = vn[1];
			ia.vn[2] = vn[2];
			rval = true;
		}

		FBObject o, ofound = null;
		if ((ia.o2 != null) && (ia.o1 != null)) {
			o = ia.o2;
			for (int i = 0; (ia.o2 = o.getChild(i)) != null; i++)
				if (getNextHardInteractionRec(ia))
					ofound = ia.o2;
			ia.o2 = ((ofound != null) ? ofound : o);
		}
		rval = rval | (ofound != null);

		ofound = null;
		if ((ia.o1 != null) && (ia.o2 != null)) {
			o = ia.o1;
			for (int i = 0; (ia.o1 = o.getChild(i)) != null;) {
				if (ia.o1 == ia.o2)
					break; // since this is done recursively, we might have set it to o2 already
				if (getNextHardInteractionRec(ia))
					ofound = ia.o1;
				i++;
			}
			ia.o1 = ((ofound != null) ? ofound : o);
		}
		rval = rval | (ofound != null);

		return rval;
	}

	/**
	 * Returns information about the next hard interaction (reset ia.dt to proceed) just comparing the top level objects.
	 */
	private final boolean getNextHardInteraction(Interaction ia) { // uses the ia since it is reusable; returns true on an interaction
		float[] vn = { 0, 0, 0 };
		float[] dt = { ia.dt };
		boolean rval = false;

		FBObject obj = ia.o1;

		for (int i = 0;; i++) {
			FBObject o1 = obj.getChild(i);
			if (o1 == null)
				break;

			for (int j = i + 1;; j++) {
				FBObject o2 = obj.getChild(j);

				if (o2 == null)
					break;

				if (calcHardInteraction(o1, o2, dt, vn) && (dt[0] < ia.dt)) {
					ia.o1 = o1;
					ia.o2 = o2;
					ia.dt = dt[0];
					ia.vn[0] = vn[0];
					ia.vn[1] = vn[1];
					ia.vn[2] = vn[2];
					rval = true;
				}
			}
		}

		return rval;
	}

	public float getNumHardCollisions() {
		return numHardCollisions;
	}

	public void setNumHardCollisions(float x) {
		numHardCollisions = x;
	}

	/**
	 * IA starts with this node as parent and the full dt as upper bound, so only contacts within
	 * the step count. Each contact splits the step: advance to it, exchange impulses, log a copy,
	 * then recurse on the remaining time, which searches again with the new velocities. With dt
	 * 0.02 and a contact at 0.01, this runs proceedLinRec(0.01), perform, then proceedFree(0.01).
	 * Recursion depth grows with the number of collisions in one step.
	 */
	public final void proceedFree(float dt) { // proceed by dt, handling the hard collisions in between
		if (IA == null)
			IA = new Interaction(this, this, dt); // set to dt as large timedelta to represent infinity
		else
			IA.initialize(this, this, dt);

		if (getNextHardInteraction(IA)) {
			// Adds the squared normal relative speed, so vn (-1,0,0) adds 1; update resets the sum
			// to 0.
			numHardCollisions += ((IA.vn[0] * IA.vn[0]) + (IA.vn[1] * IA.vn[1]) + (IA.vn[2] * IA.vn[2]));
			proceedLinRec(IA.dt); // proceed to the collision time
			IA.perform(); // exchange the impulses between the two collision partners
			if (collisionLog != null) {
				// A fresh Interaction is logged because IA itself is overwritten by the next
				// search.
				collisionLog.add(new Interaction(IA.o1, IA.o2, 0));
			}
			proceedFree(dt - IA.dt); // proceed with the remaining time
		} else
			// at this level no more hard interactions are anticipated -> proceed completely
			proceedLinRec(dt);
	}

	/**
	 * Moves the subtree by dt at constant velocity. The rest test clears moving when every
	 * velocity component is within ±0.01 and every spin component within ±0.1; the motion is still
	 * applied. Rotation is post-multiplied (transform * R), so omega is a local axis: omega
	 * (0,0,π) for dt 0.5 turns 90 degrees about local z. Children then move in their own frames on
	 * top of the parent's motion.
	 */
	private final void proceedLinRec(float dt) { // linear motion, doesn't take hits into account.
		if ((v[0] > -0.01f) && (v[0] < 0.01f) && (v[1] > -0.01f) && (v[1] < 0.01f) && (v[2] > -0.01f) && (v[2] < 0.01f)
				&& (omega[0] > -0.1f) && (omega[0] < 0.1f) && (omega[1] > -0.1f) && (omega[1] < 0.1f) && (omega[2] > -0.1f) && (omega[2] < 0.1f))
			moving = false; // obj at rest

		transform[12] += v[0] * dt;
		transform[13] += v[1] * dt;
		transform[14] += v[2] * dt;

		float omegaL = Vec3.length(omega);
		if (omegaL > 0.000001f) {
			// setRotateM takes degrees and a unit axis; spins below 1e-6 are skipped to avoid
			// dividing by a zero length.
			Matrix.setRotateM(helpmat2, 0, omegaL * dt * 180 / (float) Math.PI, omega[0] / omegaL, omega[1] / omegaL, omega[2] / omegaL);
			// transform is copied first because multiplyMM must not write into one of its own
			// inputs.
			System.arraycopy(transform, 0, helpmat, 0, 16);
			Matrix.multiplyMM(transform, 0, helpmat, 0, helpmat2, 0);
		}

		for (FBObject child : children)
			child.proceedLinRec(dt);
	}

	/**
	 * Resets the subtree's statistics: every node empties its collision log and its collision sum,
	 * so values read between update calls cover only the steps taken since the last update.
	 */
	public void update() {
		FBUtils.checkGlError("begin stsc.udpate");

		if (collisionLog != null)
			collisionLog.clear();
		numHardCollisions = 0;
		for (FBObject ch : children)
			ch.update(); // call update for all lower levels
		FBUtils.checkGlError("end stsc.udpate");
	}

	/**
	 * In shader mode (no GL10 context), the bound program is queried, and uniform locations are
	 * looked up again only when its id differs from m_prog. Each matrix that was found is then
	 * uploaded from FBMain. Geometry is drawn only once compileElemArrays has built vertexBuffer.
	 */
	public void draw() {
		if (getMain().gl == null) { // shader based rendering
			GLES30.glGetIntegerv(GLES30.GL_CURRENT_PROGRAM, m_chkProg, 0);

			if (m_prog != m_chkProg[0]) {
				m_prog = m_chkProg[0];
				m_p = GLES30.glGetUniformLocation(m_prog, "ProjectionMatrix");
				m_mv = GLES30.glGetUniformLocation(m_prog, "ModelViewMatrix");
				m_wv = GLES30.glGetUniformLocation(m_prog, "WorldViewMatrix");
				m_pi = GLES30.glGetUniformLocation(m_prog, "ProjectionMatrixInverse");
				m_mvi = GLES30.glGetUniformLocation(m_prog, "ModelViewMatrixInverse");
				m_wvi = GLES30.glGetUniformLocation(m_prog, "WorldViewMatrixInverse");
			}
			if (m_p >= 0)
				GLES30.glUniformMatrix4fv(m_p, 1, false, getMain().projectionMatrix, 0);
			if (m_mv >= 0)
				GLES30.glUniformMatrix4fv(m_mv, 1, false, getMain().modelViewMatrix, 0);
			if (m_wv >= 0)
				GLES30.glUniformMatrix4fv(m_wv, 1, false, getMain().worldViewMatrix, 0);
			if (m_pi >= 0)
				GLES30.glUniformMatrix4fv(m_pi, 1, false, getMain().getProjectionMatrixInverse(), 0);
			if (m_mvi >= 0)
				GLES30.glUniformMatrix4fv(m_mvi, 1, false, getMain().getModelViewMatrixInverse(), 0);
			if (m_wvi >= 0)
				GLES30.glUniformMatrix4fv(m_wvi, 1, false, getMain().getWorldViewMatrixInverse(), 0);
		}
		if (vertexBuffer != null) {
			drawElemArrays();
		}
	}

	public void skipProceed(int num) {
		skipProceed = num;
	}

	/**
	 * Walks direct children in order. FBReference children are replaced by their target, which is
	 * logged and skipped when null. Only the first shader is applied, while each texture is bound
	 * to the next unit: children [texA, shader, texB] bind texA to unit 0 and texB to unit 1.
	 */
	void findAndApplyShader() {
		int sh = 0, tex = 0;
		for (FBObject obj : children) {
			FBObject ch = obj;
			if (ch instanceof FBReference) {
				if (((FBReference) ch).getReference() != null)
					FBLog.i("findAndApplyShader", "resolved reference from " + ch.getName() + " = " + ((FBReference) ch).getReference().getName());
				else
					FBLog.i("findAndApplyShader", "resolved reference from " + ch.getName() + " = " + ((FBReference) ch).getReference());
				ch = ((FBReference) ch).getReference();
			}
			if (ch == null)
				continue;
			if ((ch instanceof FBShader) && (sh == 0)) {
				((FBShader) ch).apply();
				sh = 1;
			}
			if (ch instanceof FBTexture) {
				((FBTexture) ch).bind(tex);
				tex++;
			}
		}
	}

	/**
	 * Returns the first direct FBShader child; references are not followed.
	 */
	public FBShader getShader() {
		for (FBObject obj : children) {
			if (obj instanceof FBShader)
				return (FBShader) obj;
		}
		return null;
	}

	/**
	 * Counterpart of findAndApplyShader that calls remove on the first direct FBShader child only;
	 * a shader reached through an FBReference is not removed here.
	 */
	void findAndRemoveShader() {
		int sh = 0;
		for (FBObject obj : children) {
			if ((obj instanceof FBShader) && (sh == 0)) {
				((FBShader) obj).remove();
				sh = 1;
			}
		}
	}

	/**
	 * Skips invisible subtrees entirely. Pushes the model-view matrix and multiplies this
	 * transform in, so children render relative to the parent. It then applies shaders and
	 * textures, draws, renders the children, removes the shader and pops. Blending set here stays
	 * on while the children render and is then turned off.
	 */
	public void render() {
		if (!visible)
			return;

		if (blend) {
			GLES30.glEnable(GLES30.GL_BLEND);
			GLES30.glBlendFunc(blendSrc, blendDst);
		}

		getMain().pushModelView();
		getMain().multModelView(transform);

		findAndApplyShader();
		draw();

		Iterator<FBObject> i = children.iterator();

		// An empty label only sets the timestamp; after that, each child that has children of its
		// own logs its render time.
		timeMeasure("");
		while (i.hasNext()) {
			FBObject ch = i.next();
			FBUtils.checkGlError("before obj.render");
			ch.render();
			if (ch.getChild(0) != null)
				timeMeasure("render:" + ch.getName());
		}

		findAndRemoveShader();

		getMain().popModelView();

		if (blend)
			GLES30.glDisable(GLES30.GL_BLEND);
	}

	public void setParent(FBObject obj) {
		parent = obj;
	}

	public FBObject getParent() {
		return parent;
	}

	/**
	 * All nodes share the single FBMain instance for matrices and the GL context.
	 */
	public FBMain getMain() {
		return FBMain.getInstance();
	}

	/**
	 * Sets the parent link before inserting; obj is not taken out of any previous parent's list.
	 */
	public void addChild(FBObject obj) {
		obj.setParent(this);
		children.add(obj);
	}

	public void addChild(FBObject obj, String name) {
		obj.setParent(this);
		children.add(obj);
		obj.setName(name);
	}

	public void addChild(int idx, FBObject obj) {
		obj.setParent(this);
		children.add(idx, obj);
	}

	public void addChild(int idx, FBObject obj, String name) {
		obj.setParent(this);
		children.add(idx, obj);
		obj.setName(name);
	}

	/**
	 * setChild(3, x) on an empty list adds four blank FBObjects and then replaces the one at index
	 * 3 with x; the replaced object keeps its parent link.
	 */
	public void setChild(int i, FBObject obj) {
		// fill the list with empty objects up to index i, then set index i
		while (children.size() <= i)
			addChild(new FBObject());
		obj.setParent(this);
		children.set(i, obj);
	}

	public void setChild(int i, FBObject obj, String name) {
		setChild(i, obj);
		obj.setName(name);
	}

	/**
	 * Removes by equality from this list only; the removed object keeps its parent link.
	 */
	public void removeChild(FBObject obj) {
		children.remove(obj);
	}

	// find named FBParameter
	FBParameter getParameter(String name) {
		for (FBParameter p : parameters)
			if (p.getName().equals(name))
				return p;
		return null;
	}

	/**
	 * Sets the parameter on this node if it has one with that name; otherwise the call spreads to
	 * every child. All matching nodes in separate branches are therefore set, but a match at one
	 * level stops the descent below it.
	 */
	public void setParameter(String name, float val) {
		FBParameter p = getParameter(name);

		if (p != null) {
			p.set(0, val); // set
		} else {
			// otherwise try deeper recursive tree
			for (FBObject child : children)
				child.setParameter(name, val);
		}
	}

	/**
	 * Same search as the one-value form, writing components 0 and 1.
	 */
	public void setParameter(String name, float x, float y) {
		FBParameter p = getParameter(name);

		if (p != null) {
			p.set(0, x); // set x
			p.set(1, y); // set y
		} else {
			// otherwise try deeper recursive tree
			for (FBObject child : children)
				child.setParameter(name, x, y);
		}
	}

	/**
	 * Same search, writing components 0 to 2.
	 */
	public void setParameter(String name, float x, float y, float z) {
		FBParameter p = getParameter(name);

		if (p != null) {
			p.set(0, x); // set x
			p.set(1, y); // set y
			p.set(2, z); // set z
		} else {
			// otherwise try deeper recursive tree
			for (FBObject child : children)
				child.setParameter(name, x, y, z);
		}
	}

	/**
	 * Same search, writing components 0 to 3.
	 */
	public void setParameter(String name, float x, float y, float z, float w) {
		FBParameter p = getParameter(name);

		if (p != null) {
			p.set(0, x); // set x
			p.set(1, y); // set y
			p.set(2, z); // set z
			p.set(3, w); // set w
		} else {
			// otherwise try deeper recursive tree
			for (FBObject child : children)
				child.setParameter(name, x, y, z, w);
		}
	}

	/**
	 * Indices at or past the end are ignored.
	 */
	public void removeChild(int index) {
		if (children.size() > index)
			children.remove(index);
	}

	/**
	 * The name is searched in the whole subtree, including this node and regex names, but removal
	 * happens only in this node's direct list, so a deeper match or no match leaves the list
	 * unchanged.
	 */
	public void removeChild(String name) {
		children.remove(getObjByName(name));
	}

	public void addChild(String name, FBObject obj) {
		addChild(obj);
		obj.setName(name);
	}

	/**
	 * Opens a new ElemArray that receives all following vertices; glEnd does nothing, so the next
	 * glBegin is what ends this array.
	 */
	public void glBegin(int primType) {
		glElemArrays.add(new ElemArray(primType));
	}

	public void glVertex2f(float x, float y) {
		glVertex3f(x, y, 0);
	}

	/**
	 * Appends the vertex with the current normal and texture coordinate of the open ElemArray, so
	 * those must be set before the vertex; extra coordinates are stored only when the array has
	 * them. The index is the vertex's position in the shared list across all ElemArrays, so after
	 * a 4-vertex strip the next array's first vertex gets index 4. Calls before any glBegin are
	 * ignored.
	 */
	public void glVertex3f(float x, float y, float z) {
		if (glElemArrays.size() > 0) { // only after glBegin() has been called
			ElemArray actElemArray = glElemArrays.get(glElemArrays.size() - 1);
			vertices.add(x);
			vertices.add(y);
			vertices.add(z);
			normals.add(actElemArray.n[0]);
			normals.add(actElemArray.n[1]);
			normals.add(actElemArray.n[2]);
			texCoords.add(actElemArray.t[0]);
			texCoords.add(actElemArray.t[1]);
			texCoords.add(actElemArray.t[2]);

			if (actElemArray.hasTexCoord1) {
				texCoords1.add(actElemArray.t1[0]);
				texCoords1.add(actElemArray.t1[1]);
				texCoords1.add(actElemArray.t1[2]);
			}
			if (actElemArray.hasTexCoord2) {
				texCoords2.add(actElemArray.t2[0]);
				texCoords2.add(actElemArray.t2[1]);
				texCoords2.add(actElemArray.t2[2]);
			}
			actElemArray.indices.add(vertices.size() / 3 - 1);
		}
	}

	public void glNormal3f(float x, float y, float z) {
		if (glElemArrays.size() > 0) { // only after glBegin() has been called
			ElemArray actElemArray = glElemArrays.get(glElemArrays.size() - 1);
			actElemArray.n[0] = x;
			actElemArray.n[1] = y;
			actElemArray.n[2] = z;
		}
	}

	public void glTexCoord3f(float x, float y, float z) {
		if (glElemArrays.size() > 0) { // only after glBegin() has been called
			ElemArray actElemArray = glElemArrays.get(glElemArrays.size() - 1);
			actElemArray.t[0] = x;
			actElemArray.t[1] = y;
			actElemArray.t[2] = z;
		}
	}

	public void glTexCoord2f(float x, float y) {
		glTexCoord3f(x, y, 0);
	}

	/**
	 * Only GL_TEXTURE1 and GL_TEXTURE2 are kept, in t1 and t2; other units are ignored.
	 */
	public void glMultiTexCoord3fARB(int channel, float x, float y, float z) {
		if (glElemArrays.size() > 0) { // only after glBegin() has been called
			ElemArray actElemArray = glElemArrays.get(glElemArrays.size() - 1);
			if ((channel - GLES30.GL_TEXTURE0) == 1) {
				actElemArray.t1[0] = x;
				actElemArray.t1[1] = y;
				actElemArray.t1[2] = z;
			}
			if ((channel - GLES30.GL_TEXTURE0) == 2) {
				actElemArray.t2[0] = x;
				actElemArray.t2[1] = y;
				actElemArray.t2[2] = z;
			}
		}
	}

	public void glEnd() {
	}

	/**
	 * Drops all recorded geometry and packed buffers so new geometry can be recorded and compiled
	 * from scratch.
	 */
	public void deleteElemArrays() {
		vertices = new ArrayList<Float>();
		normals = new ArrayList<Float>();
		texCoords = new ArrayList<Float>();
		texCoords1 = new ArrayList<Float>();
		texCoords2 = new ArrayList<Float>();
		vertexBuffer = null;
		normalBuffer = null;
		texcBuffer = null;
		texc1Buffer = null;
		texc2Buffer = null;
		glElemArrays = new ArrayList<ElemArray>();
	}

	/**
	 * Packs the shared lists into direct, native-order buffers that GL can read, each only while
	 * it is still null. Vertices recorded after the first compile are therefore not packed unless
	 * deleteElemArrays ran first. Each ElemArray gets its own index buffer, rewound so GL reads
	 * from the start. Indices are narrowed to 16 bits to match GL_UNSIGNED_SHORT, so one object
	 * can address up to 65536 vertices.
	 */
	public void compileElemArrays() {
		FBLog.i("compileElemArrays", "compiling " + glElemArrays.size() + " ElemArrays.");

		for (int j = 0; j < glElemArrays.size(); j++) {
			FBLog.i("compileElemArrays", "j = " + j);
			ElemArray actElemArray = glElemArrays.get(j);

			if (vertexBuffer == null) {
				vertexBuffer = ByteBuffer.allocateDirect(vertices.size() * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
				for (int i = 0; i < vertices.size(); i++)
					vertexBuffer.put(vertices.get(i));
				((Buffer) vertexBuffer).position(0);
			}
			if (normalBuffer == null) {
				normalBuffer = ByteBuffer.allocateDirect(vertices.size() * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
				for (int i = 0; i < normals.size(); i++)
					normalBuffer.put(normals.get(i));
				((Buffer) normalBuffer).position(0);
			}
			if (texcBuffer == null) {
				texcBuffer = ByteBuffer.allocateDirect(vertices.size() * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
				for (int i = 0; i < texCoords.size(); i++)
					texcBuffer.put(texCoords.get(i));
				((Buffer) texcBuffer).position(0);
			}

			if (actElemArray.hasTexCoord1 && (texc1Buffer == null)) {
				texc1Buffer = FloatBuffer.allocate(vertices.size());
				for (int i = 0; i < vertices.size(); i++)
					texc1Buffer.put(texCoords1.get(i));
			}
			if (actElemArray.hasTexCoord2 && (texc2Buffer == null)) {
				texc2Buffer = FloatBuffer.allocate(vertices.size());
				for (int i = 0; i < vertices.size(); i++)
					texc2Buffer.put(texCoords2.get(i));
			}

			FBLog.i("compileElemArrays", "getting " + actElemArray.indices.size() + " indices.");

			// never sort the indices since a vertex may have different normals
			if (actElemArray.indexBuffer == null)
				actElemArray.indexBuffer = ByteBuffer.allocateDirect(actElemArray.indices.size() * SHORT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer();
			for (int i = 0; i < actElemArray.indices.size(); i++)
				actElemArray.indexBuffer.put((short) actElemArray.indices.get(i).intValue());
			((Buffer) actElemArray.indexBuffer).rewind();
		}
	}

	/**
	 * Returns -1 when no program is bound or the program has no attribute with that name.
	 */
	int getActualShaderAttrib(String name) {
		int[] prog = { 0 };
		GLES30.glGetIntegerv(GLES30.GL_CURRENT_PROGRAM, prog, 0);
		return (prog[0] == 0) ? -1 : GLES30.glGetAttribLocation(prog[0], name);
	}

	/**
	 * Returns the location in whichever program is currently bound.
	 */
	int getActualShaderUniform(String name) {
		int[] prog = { 0 };
		GLES30.glGetIntegerv(GLES30.GL_CURRENT_PROGRAM, prog, 0);
		return GLES30.glGetUniformLocation(prog[0], name);
	}

	/**
	 * With a GL10 context the fixed-function path is used. Otherwise attribute locations come from
	 * the bound program, and nothing is drawn without a Position attribute. In VBO mode the three
	 * vertex buffers, and each ElemArray's indices, are uploaded once on first draw; otherwise the
	 * client-side buffers are passed directly. Each ElemArray is drawn with its own primitive type
	 * and full index count, and the attributes are disabled afterwards so they do not stay enabled
	 * for the next object.
	 */
	public void drawElemArrays() {
		GL10 gl = getMain().gl;

		if (gl != null) // GL10 mode?
		{
			drawElemArraysGL10(gl);
			return;
		}

		// shader mode:
		int attribPosition = getActualShaderAttrib("Position"), attribNormal = getActualShaderAttrib("Normal"), attribTexCoord = getActualShaderAttrib("TexCoord");
		if (attribPosition == -1)
			return;

		FBUtils.checkGlError("1");

		if (useVBO) {
			if (positionVB == 0) {
				int buffers[] = new int[3];
				GLES30.glGenBuffers(3, buffers, 0);
				positionVB = buffers[0];
				normalVB = buffers[1];
				texCoordVB = buffers[2];

				GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, positionVB);
				GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertexBuffer.capacity() * FLOAT_SIZE_BYTES, vertexBuffer, GLES30.GL_STATIC_DRAW);

				GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, normalVB);
				GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, normalBuffer.capacity() * FLOAT_SIZE_BYTES, normalBuffer, GLES30.GL_STATIC_DRAW);

				GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, texCoordVB);
				GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, texcBuffer.capacity() * FLOAT_SIZE_BYTES, texcBuffer, GLES30.GL_STATIC_DRAW);

				GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
			}

			GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, positionVB);
			GLES30.glEnableVertexAttribArray(attribPosition);
			GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 0, null);

			if (attribNormal != -1) {
				GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, normalVB);
				GLES30.glEnableVertexAttribArray(attribNormal);
				GLES30.glVertexAttribPointer(attribNormal, 3, GLES30.GL_FLOAT, false, 0, null);
			}

			if (attribTexCoord != -1) {
				GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, texCoordVB);
				GLES30.glEnableVertexAttribArray(attribTexCoord);
				GLES30.glVertexAttribPointer(attribTexCoord, 3, GLES30.GL_FLOAT, false, 0, null);
			}
			// The attribute pointers keep the buffers they were set with, so GL_ARRAY_BUFFER can
			// be reset to 0 before drawing.
			GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

			FBUtils.checkGlError("2");

		} else {
			GLES30.glVertexAttribPointer(attribPosition, 3, GLES30.GL_FLOAT, false, 0, vertexBuffer);
			GLES30.glEnableVertexAttribArray(attribPosition);

			if (attribNormal != -1) {
				GLES30.glVertexAttribPointer(attribNormal, 3, GLES30.GL_FLOAT, false, 0, normalBuffer);
				GLES30.glEnableVertexAttribArray(attribNormal);
			}
			if (attribTexCoord != -1) {
				GLES30.glVertexAttribPointer(attribTexCoord, 3, GLES30.GL_FLOAT, false, 0, texcBuffer);
				GLES30.glEnableVertexAttribArray(attribTexCoord);
			}
			FBUtils.checkGlError("2");
		}

		for (int i = 0; i < glElemArrays.size(); i++) {
			if (glElemArrays.get(i).hasTexCoord1) {
			}
			if (glElemArrays.get(i).hasTexCoord2) {
			}

			if (useVBO) {
				if (glElemArrays.get(i).indexVB == 0) {
					int buffers[] = new int[1];
					GLES30.glGenBuffers(1, buffers, 0);

					glElemArrays.get(i).indexVB = buffers[0];
					GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, glElemArrays.get(i).indexVB);
					GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, glElemArrays.get(i).indexBuffer.capacity() * SHORT_SIZE_BYTES, glElemArrays.get(i).indexBuffer,
							GLES30.GL_STATIC_DRAW);
					GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
				}
				GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, glElemArrays.get(i).indexVB);

				// With an element buffer bound, the null argument is an offset of 0 into that
				// buffer.
				GLES30.glDrawElements(glElemArrays.get(i).primType, glElemArrays.get(i).indexBuffer.capacity(), GLES30.GL_UNSIGNED_SHORT, null);

				GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);

			} else {
				FBUtils.checkGlError("X1");
				GLES30.glDrawElements(glElemArrays.get(i).primType, glElemArrays.get(i).indexBuffer.capacity(), GLES30.GL_UNSIGNED_SHORT, glElemArrays.get(i).indexBuffer);
				FBUtils.checkGlError("X2");
			}

			if (glElemArrays.get(i).hasTexCoord1) {
			}
			if (glElemArrays.get(i).hasTexCoord2) {
			}
		}

		FBUtils.checkGlError("3");

		GLES30.glDisableVertexAttribArray(attribPosition);
		if (attribNormal != -1)
			GLES30.glDisableVertexAttribArray(attribNormal);
		if (attribTexCoord != -1)
			GLES30.glDisableVertexAttribArray(attribTexCoord);

		FBUtils.checkGlError("4");
	}

	/**
	 * Fixed-function path: all three client arrays are always enabled and sourced, so normals and
	 * texture coordinates are sent even when the geometry never set them.
	 */
	public void drawElemArraysGL10(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, texcBuffer);

		for (int i = 0; i < glElemArrays.size(); i++) {
			if (glElemArrays.get(i).hasTexCoord1) {
			}
			if (glElemArrays.get(i).hasTexCoord2) {
			}

			gl.glDrawElements(glElemArrays.get(i).primType, glElemArrays.get(i).indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, glElemArrays.get(i).indexBuffer);

			if (glElemArrays.get(i).hasTexCoord1) {
			}
			if (glElemArrays.get(i).hasTexCoord2) {
			}

		}

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	public void setBlend(boolean blend) {
		this.blend = blend;
	}

	public void setBlendFunc(int src, int dst) {
		blendSrc = src;
		blendDst = dst;
	}

	/**
	 * Copies all 16 floats, so m must hold at least 16.
	 */
	void getFullTransform(float[] m) {
		System.arraycopy(transform, 0, m, 0, 16);
	}

	public void lookAt(float[] pos) {
		lookAt(pos, 0);
	}

	/**
	 * Aims at the other object's position (transform indices 12-14); null aims at the origin.
	 */
	public void lookAt(FBObject whiteBall) {
		if (whiteBall == null)
			lookAt(null, 0);
		else
			lookAt(whiteBall.transform, 12);
	}

	/**
	 * Builds the rotation from the direction to the target and keeps the position. right = (dy,
	 * -dx, 0) is horizontal and perpendicular to the direction, up = right x fwd, and the third
	 * column is -fwd, so local -z points at the target. From the origin towards (1,0,0), this
	 * gives right (0,-1,0), up (0,0,1) and a third column of (-1,0,0). The target must not be
	 * straight above or below, where right has zero length.
	 */
	public void lookAt(float[] pos, int offs) { // orients the object towards pos, keeping the right vector horizontal
		if (pos == null) {
			lookAt[0] = 0;
			lookAt[1] = 0;
			lookAt[2] = 0;
		} else {
			lookAt[0] = pos[offs];
			lookAt[1] = pos[offs + 1];
			lookAt[2] = pos[offs + 2];
		}

		float[] right = { lookAt[1] - transform[13], -lookAt[0] + transform[12], 0 };
		float[] fwd = { lookAt[0] - transform[12], lookAt[1] - transform[13], lookAt[2] - transform[14] };
		float[] up = { right[1] * fwd[2] - right[2] * fwd[1], right[2] * fwd[0] - right[0] * fwd[2], right[0] * fwd[1] - right[1] * fwd[0] };
		float l = Matrix.length(right[0], right[1], right[2]);
		right[0] /= l;
		right[1] /= l;
		right[2] /= l;
		l = Matrix.length(fwd[0], fwd[1], fwd[2]);
		fwd[0] /= l;
		fwd[1] /= l;
		fwd[2] /= l;
		l = Matrix.length(up[0], up[1], up[2]);
		up[0] /= l;
		up[1] /= l;
		up[2] /= l;
		transform[0] = right[0];
		transform[1] = right[1];
		transform[2] = right[2];

		transform[4] = up[0];
		transform[5] = up[1];
		transform[6] = up[2];

		transform[8] = -fwd[0];
		transform[9] = -fwd[1];
		transform[10] = -fwd[2];
	}

	public float[] getLookAt() {
		return lookAt;
	}

	/**
	 * Writes the packed geometry as Wavefront OBJ text: v, vn and vt lines of three floats, then
	 * faces whose v/vt/vn numbers are all the vertex index plus one, since OBJ counts from 1.
	 * Triangles take every three indices, strips each consecutive triple (indices 0,1,2,3 give
	 * faces "1 2 3" and "2 3 4"), and fans the first index with each following pair. Other
	 * primitive types are skipped. Nothing is written before compileElemArrays.
	 */
	void write_obj(OutputStreamWriter osw) {
		if (vertexBuffer != null) {
			try {
				int i;
				for (i = 0; i < vertexBuffer.capacity(); i += 3)
					osw.write("v " + vertexBuffer.get(i) + " " + vertexBuffer.get(i + 1) + " " + vertexBuffer.get(i + 2) + "\n");
				for (i = 0; i < normalBuffer.capacity(); i += 3)
					osw.write("vn " + normalBuffer.get(i) + " " + normalBuffer.get(i + 1) + " " + normalBuffer.get(i + 2) + "\n");
				for (i = 0; i < texcBuffer.capacity(); i += 3)
					osw.write("vt " + texcBuffer.get(i) + " " + texcBuffer.get(i + 1) + " " + texcBuffer.get(i + 2) + "\n");

				for (int j = 0; j < glElemArrays.size(); j++) {
					ShortBuffer ibuf = glElemArrays.get(j).indexBuffer;
					if (glElemArrays.get(j).primType == GLES30.GL_TRIANGLES)
						for (i = 0; i < ibuf.capacity(); i += 3)
							osw.write("f " + (ibuf.get(i) + 1) + "/" + (ibuf.get(i) + 1) + "/" + (ibuf.get(i) + 1) + " " + (ibuf.get(i + 1) + 1) + "/" + (ibuf.get(i + 1) + 1) + "/"
									+ (ibuf.get(i + 1) + 1) + " " + (ibuf.get(i + 2) + 1) + "/" + (ibuf.get(i + 2) + 1) + "/" + (ibuf.get(i + 2) + 1) + " \n");

					if (glElemArrays.get(j).primType == GLES30.GL_TRIANGLE_STRIP)
						for (i = 0; i < ibuf.capacity() - 2; i++)
							osw.write("f " + (ibuf.get(i) + 1) + "/" + (ibuf.get(i) + 1) + "/" + (ibuf.get(i) + 1) + " " + (ibuf.get(i + 1) + 1) + "/" + (ibuf.get(i + 1) + 1) + "/"
									+ (ibuf.get(i + 1) + 1) + " " + (ibuf.get(i + 2) + 1) + "/" + (ibuf.get(i + 2) + 1) + "/" + (ibuf.get(i + 2) + 1) + " \n");

					if (glElemArrays.get(j).primType == GLES30.GL_TRIANGLE_FAN)
						for (i = 1; i < ibuf.capacity() - 1; i++)
							osw.write("f " + (ibuf.get(0) + 1) + "/" + (ibuf.get(0) + 1) + "/" + (ibuf.get(0) + 1) + " " + (ibuf.get(i) + 1) + "/" + (ibuf.get(i) + 1) + "/"
									+ (ibuf.get(i) + 1) + " " + (ibuf.get(i + 1) + 1) + "/" + (ibuf.get(i + 1) + 1) + "/" + (ibuf.get(i + 1) + 1) + " \n");
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Writes this node to <name>.obj through FBUtils.openFileOutput, then each child to its own
	 * file. The file is opened even for a node without geometry and stays empty. An IOException is
	 * printed, and the children are still saved.
	 */
	void save_obj() {
		FBLog.e("FBOBject", "saving " + getName() + " to .obj file");
		try {
			FileOutputStream fOut = FBUtils.openFileOutput(getName() + ".obj");
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			write_obj(osw);
			osw.flush();
			osw.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		for (int i = 0; getChild(i) != null; i++)
			getChild(i).save_obj();
	}

	/**
	 * Quad as one 4-vertex strip at z = 0.001, with texture (0,0) at (x1,y1) up to (1,1) at
	 * (x2,y2); it is compiled immediately.
	 */
	public void createRect(float x1, float y1, float x2, float y2) {
		glBegin(GLES30.GL_TRIANGLE_STRIP);
		glTexCoord2f(0, 0);
		glVertex3f(x1, y1, 0.001f);
		glTexCoord2f(1, 0);
		glVertex3f(x2, y1, 0.001f);
		glTexCoord2f(0, 1);
		glVertex3f(x1, y2, 0.001f);
		glTexCoord2f(1, 1);
		glVertex3f(x2, y2, 0.001f);
		glEnd();
		compileElemArrays();
	}

	/**
	 * Six 4-vertex strips, one per face, each with its own normal; corners are repeated so every
	 * face keeps its normal, giving 24 vertices in all.
	 */
	public void createBox(float x1, float y1, float z1, float x2, float y2, float z2) {
		glBegin(GLES30.GL_TRIANGLE_STRIP);
		glNormal3f(0, 0, 1);
		glTexCoord2f(0, 0);
		glVertex3f(x1, y1, z1);
		glTexCoord2f(1, 0);
		glVertex3f(x2, y1, z1);
		glTexCoord2f(0, 1);
		glVertex3f(x1, y2, z1);
		glTexCoord2f(1, 1);
		glVertex3f(x2, y2, z1);
		glEnd();
		glBegin(GLES30.GL_TRIANGLE_STRIP);
		glNormal3f(0, 0, -1);
		glTexCoord2f(1, 1);
		glVertex3f(x2, y2, z2);
		glTexCoord2f(0, 1);
		glVertex3f(x1, y2, z2);
		glTexCoord2f(1, 0);
		glVertex3f(x2, y1, z2);
		glTexCoord2f(0, 0);
		glVertex3f(x1, y1, z2);
		glEnd();
		glBegin(GLES30.GL_TRIANGLE_STRIP);
		glNormal3f(0, 1, 0);
		glTexCoord2f(0, 0);
		glVertex3f(x1, y1, z1);
		glTexCoord2f(1, 0);
		glVertex3f(x2, y1, z1);
		glTexCoord2f(0, 1);
		glVertex3f(x1, y1, z2);
		glTexCoord2f(1, 1);
		glVertex3f(x2, y1, z2);
		glEnd();
		glBegin(GLES30.GL_TRIANGLE_STRIP);
		glNormal3f(0, -1, 0);
		glTexCoord2f(1, 1);
		glVertex3f(x2, y2, z2);
		glTexCoord2f(0, 1);
		glVertex3f(x1, y2, z2);
		glTexCoord2f(1, 0);
		glVertex3f(x2, y2, z1);
		glTexCoord2f(0, 0);
		glVertex3f(x1, y2, z1);
		glEnd();
		glBegin(GLES30.GL_TRIANGLE_STRIP);
		glNormal3f(1, 0, 0);
		glTexCoord2f(0, 0);
		glVertex3f(x1, y1, z1);
		glTexCoord2f(1, 0);
		glVertex3f(x1, y1, z2);
		glTexCoord2f(0, 1);
		glVertex3f(x1, y2, z1);
		glTexCoord2f(1, 1);
		glVertex3f(x1, y2, z2);
		glEnd();
		glBegin(GLES30.GL_TRIANGLE_STRIP);
		glNormal3f(-1, 0, 0);
		glTexCoord2f(1, 1);
		glVertex3f(x2, y2, z2);
		glTexCoord2f(0, 1);
		glVertex3f(x2, y2, z1);
		glTexCoord2f(1, 0);
		glVertex3f(x2, y1, z2);
		glTexCoord2f(0, 0);
		glVertex3f(x2, y1, z1);
		glEnd();
		compileElemArrays();
	}

	/**
	 * Filled disk: an inner radius of 0 puts every inner vertex at the centre, with angle steps of
	 * π/64, about 128 around.
	 */
	public void createCircle(float r) {
		createArc(0, 2 * (float) Math.PI, 0, r, (float) Math.PI / 64);
	}

	/**
	 * Ring segment as a strip that alternates inner radius r1 and outer radius r2 at each angle,
	 * at z = 0.001; u runs from 0 to 1 along the sweep, and v is 0 inside and 1 outside. The angle
	 * grows by dang, the last step is shortened to land exactly on angle2, and the pair after the
	 * loop closes the arc there. If angle2 <= angle1 the loop does not run and only that closing
	 * pair is emitted.
	 */
	public void createArc(float angle1, float angle2, float r1, float r2, float dang) { // dang: angle step
		glBegin(GLES30.GL_TRIANGLE_STRIP);

		float ang;
		for (ang = angle1; ang < angle2; ang = (Math.abs(angle2 - ang) > dang) ? ang + dang : angle2) {
			glTexCoord2f((ang - angle1) / (angle2 - angle1), 0);
			glVertex3f((float) Math.cos(ang) * r1, (float) Math.sin(ang) * r1, 0.001f);
			glTexCoord2f((ang - angle1) / (angle2 - angle1), 1);
			glVertex3f((float) Math.cos(ang) * r2, (float) Math.sin(ang) * r2, 0.001f);
		}
		glTexCoord2f((ang - angle1) / (angle2 - angle1), 0);
		glVertex3f((float) Math.cos(ang) * r1, (float) Math.sin(ang) * r1, 0.001f);
		glTexCoord2f((ang - angle1) / (angle2 - angle1), 1);
		glVertex3f((float) Math.cos(ang) * r2, (float) Math.sin(ang) * r2, 0.001f);

		glEnd();
		compileElemArrays();
	}

	public boolean click(float x, float y) { // called when the user clicks onto this object
		return false;
	}

	public void press(float x, float y) {
	}

	public void release(float x, float y) {
	}

	/**
	 * Orders by String.compareTo, so uppercase sorts before lowercase and "10" before "9"; this
	 * changes index-based access and render order.
	 */
	public void sortChildren() { // alphanumerically
		Collections.sort(children, new Comparator<FBObject>() {
			@Override
			public int compare(FBObject o1, FBObject o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
	}

	/**
	 * A non-empty label logs the milliseconds since the previous call, so a gap of 0.0042 s prints
	 * 4.2ms.
	 */
	void timeMeasure(String str) // set str to empty string to set the time
	{
		double ts = FBUtils.time_s();
		if (!str.equals(""))
			FBLog.i("timeMeasure:", str + " " + (ts - timeMeasureTimeStamp) * 1000.0 + "ms");
		timeMeasureTimeStamp = ts;
		timeMeasureTimeStamp = FBUtils.time_s();
	}

	/**
	 * Logs the subtree one name per line, indenting two spaces per level.
	 */
	public void print(String prefix) {
		FBLog.i("FBObject", "scene:" + prefix + getName());

		for (int i = 0; getChild(i) != null; i++)
			getChild(i).print(prefix + "  ");
	}

}
