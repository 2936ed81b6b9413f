// Stand-in of the host's API: the old REST's error answers.
package jetbrains.mps.webr.rpc.rest.provider.exception

class BadRequestException(message: String) : javax.ws.rs.BadRequestException(message)

class ForbiddenException(message: String) : javax.ws.rs.ForbiddenException(message)
