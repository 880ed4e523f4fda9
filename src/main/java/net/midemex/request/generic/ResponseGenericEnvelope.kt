package net.midemex.request.generic

// The same response as GenericResponseEnvelope, under the name AttendanceService uses.
typealias ResponseGenericEnvelope = net.midemex.response.generic.GenericResponseEnvelope
