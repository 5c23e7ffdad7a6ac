// Stand-in for Firebase's RemoteMessage: only the data of a push.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
