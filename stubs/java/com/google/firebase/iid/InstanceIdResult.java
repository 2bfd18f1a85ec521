// Stand-in for Firebase's InstanceIdResult: the real one needs the maker's Firebase project,
// Google Play services and Google's servers, none of which exist here.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();

}
