package org.fb.shadertoy4android;

/**
 * Facilitates physical interactions by: a) providing a way to maintain contact
 * info produced by the collision detection step and b) applying that info to
 * the objects involved
 *
 */
public class Interaction {

  /**
   * The two objects in contact; perform() pushes them apart along the impulse.
   */
  public FBObject o1;
  public FBObject o2;
  public float dt;

  /**
   * Three-component vectors: vn is the velocity change applied by perform().
   */
  public float[] p = {0, 0, 0};
  public float[] vn = {0, 0, 0};
  public float[] n = {0, 0, 0};

  public Interaction(FBObject o1, FBObject o2, float dt) {
    this.o1 = o1;
    this.o2 = o2;
    this.dt = dt;
  }

  public void initialize(FBObject o1, FBObject o2, float dt) {
    this.o1 = o1;
    this.o2 = o2;
    this.dt = dt;
  }

  /**
   * Copies vector components element by element, so the two interactions never share arrays.
   */
  public void copy(Interaction ia) {
    this.o1 = ia.o1;
    this.o2 = ia.o2;
    this.dt = ia.dt;

    for (int i = 0; i < 3; i++) {
      this.vn[i] = ia.vn[i];
      this.n[i] = ia.n[i];
      this.p[i] = ia.p[i];
    }
  }

  /**
   * Both objects are marked moving even when vn is zero.
   */
  public void perform() {
    o1.setMoving(true);
    o2.setMoving(true);

    for (int i = 0; i < 3; i++) {
      // the impulse acts in opposite directions on the two objects,
      // so it is subtracted from the first object...
      o1.v[i] -= vn[i];
    }

    for (int i = 0; i < 3; i++) {
      // ...and added to the second object
      o2.v[i] += vn[i];
    }
  }

  @Override
  public String toString() {
    return "ia " + o1.getName() + " " + o2.getName() + " " + dt;
  }
}
