// Stand-in for the Mapbox Search SDK's ResponseInfo (not served; imported here as search.ResponseInfo): the request
// that a response answers.
package search

class ResponseInfo(val request: Request) {
    class Request(val text: String)
}
