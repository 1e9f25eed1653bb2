<html>
<head><title>${model.name!"Application"}</title></head>
<body>
<h1>${model.name!"Application"}</h1>
<table>
<tr><td>Description</td><td>${model.description!""}</td></tr>
<tr><td>Build version</td><td>${model.buildVersion!""}</td></tr>
<tr><td>Build number</td><td>${model.buildNumber!""}</td></tr>
<tr><td>Build time</td><td>${(model.buildTime.toString())!""}</td></tr>
<tr><td>Built by</td><td>${model.builtBy!""}</td></tr>
<tr><td>Start time</td><td>${(model.startTime.toString())!""}</td></tr>
<tr><td>Uptime</td><td>${(model.uptime.toString())!""}</td></tr>
</table>
</body>
</html>
