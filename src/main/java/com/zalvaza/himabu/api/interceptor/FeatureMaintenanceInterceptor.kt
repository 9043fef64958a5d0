/*
 * Blocks requests to features under maintenance before they reach the network, by throwing
 * FeatureMaintenanceException when the path matches a listed feature.
 */
package com.zalvaza.himabu.api.interceptor

import com.zalvaza.himabu.api.error.FeatureMaintenanceException
import com.zalvaza.himabu.util.FeatureGate
import okhttp3.Interceptor
import okhttp3.Response

class FeatureMaintenanceInterceptor(private val featureMaintenanceManager: FeatureGate) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath

        featureMaintenanceManager.features.forEach {
            // Plain substring match: apiPath "chat" matches "/v1/chat" and also "/v1/chatrooms".
            if (path.contains("/${it.apiPath}"))
                throw FeatureMaintenanceException()
        }

        return chain.proceed(request)
    }
}
