/*
 * Implements an RxJava Function that keeps, in input order, only the ProfileSourceObject entries
 * of an untyped array whose sourceId is neither null nor empty.
 */
package nexus.wallet

import io.reactivex.rxjava3.functions.Function

import nexus.wallet.models.ProfileSourceObject

internal object ProfileSourceFilter : Function<Array<Any>, ArrayList<ProfileSourceObject>> {
    override fun apply(args: Array<Any>): ArrayList<ProfileSourceObject> {
        val result = arrayListOf<ProfileSourceObject>()

        for (item in args) if (item is ProfileSourceObject && !item.sourceId.isNullOrEmpty()) result.add(item)

        return result
    }
}
