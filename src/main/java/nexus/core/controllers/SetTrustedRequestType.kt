/*
 * Gson type token holding RequestModel<SetTrusted.Params> so the generic type survives erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.session.SetTrusted

class SetTrustedRequestType : TypeToken<RequestModel<SetTrusted.Params>>()
