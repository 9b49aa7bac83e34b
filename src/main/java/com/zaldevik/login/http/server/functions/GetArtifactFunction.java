/*
 * Fetches one artifact for a logged-in session by passing the request's channel, name, type and
 * version straight to the restaurant cloud service; the base class handles the login check.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.http.beans.GetArtifactRequest;
import com.zaldevik.versioning.Artifact;

public class GetArtifactFunction extends AbstractRestaurantServerFunction<GetArtifactRequest, Artifact> {
    public GetArtifactFunction(HttpEndpoint endpoint) {
        super(endpoint, GetArtifactRequest.class);
    }

    @Override
    public Artifact perform(GetArtifactRequest request, CloudService restaurantService) throws ServiceException {
        return restaurantService.getArtifact(request.getChannel(), request.getName(), request.getType(), request.getVersion());
    }
}
