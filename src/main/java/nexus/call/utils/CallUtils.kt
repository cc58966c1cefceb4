package nexus.call.utils

import nexus.call.NexusCall

fun Map<String, NexusCall>.getList() : List<NexusCall>{
    return try {
        // This returns a copy of the values. Any exception while copying yields an empty list
        // instead.
        if (isNotEmpty()) values.toList() else emptyList()
    }catch (e:Exception){
        e.printStackTrace()
        emptyList()
    }
}
