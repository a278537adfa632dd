/*
 * Points at another `FBObject`, either passed in directly or found by name from the root. When a
 * name is set, the lookup runs on each `update` or `render` until it returns non-null; an object
 * passed directly is never looked up.
 */
package org.fb.shadertoy4android;

public class FBReference extends FBObject {
	private FBObject ref;
	private String refName;

	public FBReference() {
		super();
		ref=null;
		refName=null;
	}

	public FBReference(String refName) {
		super();
		ref=null;
		this.refName = refName;
	}

	public FBReference(FBObject ref) {
		super();
		this.ref=ref;
	}

	@Override
	public void update() {
		if ((ref==null) && (refName!=null)) {
			ref=getRoot().getObjByName(refName);
			FBLog.i("FBReference.update","ref("+refName+")="+ref);
		}
		super.update();
	}

	@Override
	public void render() {
		if ((ref==null) && (refName!=null)) {
			ref=getRoot().getObjByName(refName);
			FBLog.i("FBReference.render","ref("+refName+")="+ref+" root="+getRoot().getName());
		}
		super.render();
	}
	
	public FBObject getReference() {
		return ref;
	}
}
