// Stand-in for Firebase KTX's com.google.firebase.ktx.Firebase: the receiver of extensions such as Firebase.messaging.
package com.google.firebase.ktx

object Firebase
