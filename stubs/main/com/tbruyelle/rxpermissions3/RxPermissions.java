/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions3), which no registry serves: a small
 * working replacement that asks the activity for the permissions not yet granted and emits one
 * Permission per name with the real result.
 */
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Observable;

public class RxPermissions {
  private static final AtomicInteger requests = new AtomicInteger();
  private final ComponentActivity activity;

  public RxPermissions(ComponentActivity activity) {
    this.activity = activity;
  }

  public Observable<Permission> requestEach(String... permissions) {
    return Observable.create(emitter -> {
      List<String> missing = new ArrayList<>();
      for (String name : permissions) {
        if (activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) {
          emitter.onNext(new Permission(name, true, false));
        } else {
          missing.add(name);
        }
      }
      if (missing.isEmpty()) {
        emitter.onComplete();
        return;
      }
      List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>(1);
      launcher.add(activity.getActivityResultRegistry().register("rxpermissions#" + requests.incrementAndGet(),
          new ActivityResultContracts.RequestMultiplePermissions(), results -> {
            launcher.get(0).unregister();
            for (String name : missing) {
              emitter.onNext(new Permission(name, Boolean.TRUE.equals(results.get(name)),
                  activity.shouldShowRequestPermissionRationale(name)));
            }
            emitter.onComplete();
          }));
      launcher.get(0).launch(missing.toArray(new String[0]));
    });
  }
}
