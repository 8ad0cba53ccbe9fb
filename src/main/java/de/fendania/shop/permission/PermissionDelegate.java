/*
 * Declares how the app asks for runtime permissions: requestEach emits one Permission per
 * requested name. Each Permission says whether it was granted and whether a rationale should be
 * shown before asking again.
 */
package de.fendania.shop.permission;

import io.reactivex.rxjava3.core.Observable;

/**
 * Asks for runtime permissions and emits one Permission per requested name.
 */
public interface PermissionDelegate {

  Observable<Permission> requestEach(String... permissions);

  class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
      this.name = name;
      this.granted = granted;
      this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
  }
}
