/* Stand-in for Google Play services' CastOptions: the receiver app id that CastContext selects. */
package com.google.android.gms.cast.framework

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var receiverApplicationId = ""
        fun setReceiverApplicationId(id: String) = apply { receiverApplicationId = id }
        fun build() = CastOptions(receiverApplicationId)
    }
}
