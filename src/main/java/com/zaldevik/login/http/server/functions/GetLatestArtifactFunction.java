/*
 * Looks up the newest artifact for a logged-in session from the request's release channel, name
 * and artifact type; unlike the single-artifact lookup no version is passed, so picking the latest
 * is left to the restaurant cloud service.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.http.beans.GetLatestArtifactRequest;
import com.zaldevik.versioning.Artifact;

public class GetLatestArtifactFunction extends AbstractRestaurantServerFunction<GetLatestArtifactRequest, Artifact> {
    public GetLatestArtifactFunction(HttpEndpoint endpoint) {
        super(endpoint, GetLatestArtifactRequest.class);
    }

    @Override
    public Artifact perform(GetLatestArtifactRequest request, CloudService restaurantService) throws ServiceException {
        return restaurantService.getLatestArtifact(request.getReleaseChannel(), request.getName(), request.getArtifactType());
    }
}
