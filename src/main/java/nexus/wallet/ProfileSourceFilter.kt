package nexus.wallet

import io.reactivex.rxjava3.functions.Function

import nexus.wallet.models.ProfileSourceObject

/**
 * Keeps, in their original order, only the ProfileSourceObject elements whose sourceId is neither
 * null nor empty. Every other element is dropped, and empty input gives an empty list.
 */
internal object ProfileSourceFilter : Function<Array<Any>, ArrayList<ProfileSourceObject>> {
    override fun apply(t: Array<Any>): ArrayList<ProfileSourceObject> {
        val result = arrayListOf<ProfileSourceObject>()

        for (obj in t) if (obj is ProfileSourceObject && !obj.sourceId.isNullOrEmpty()) result.add(obj)

        return result
    }
}
